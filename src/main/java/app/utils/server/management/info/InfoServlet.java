/*
 * Answers GET with a JSON object holding the info. settings with the prefix removed and, when a
 * CamelContext was given, a nested camel object with its name, version and status. Settings come
 * from AppJetty.cfg() at each request, so they follow any reload.
 */
package app.utils.server.management.info;

import static app.utils.server.AppJetty.cfg;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.camel.CamelContext;
import org.json.simple.JSONObject;

/**
 * The settings under info. and, given a CamelContext, its name, version and status.
 */
public class InfoServlet extends HttpServlet {
  private final transient CamelContext camelContext;

  public InfoServlet(CamelContext camelContext) {
    this.camelContext = camelContext;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    // A TreeMap makes the JSON keys come out in sorted order.
    Map<String, Object> info = new TreeMap<>();
    for (Iterator<String> keys = cfg().getKeys("info"); keys.hasNext(); ) {
      String key = keys.next();
      // Removes the prefix: info.app.name=demo becomes "app.name":"demo".
      info.put(key.substring("info.".length()), cfg().getString(key));
    }
    if (camelContext != null) {
      // Nested under camel; status is the enum name of the context's status.
      info.put("camel", Map.of("name", camelContext.getName(), "version", camelContext.getVersion(),
        "status", camelContext.getStatus().name()));
    }
    resp.setContentType("application/json");
    resp.getWriter().print(JSONObject.toJSONString(info));
  }
}
