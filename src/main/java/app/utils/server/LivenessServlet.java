/*
 * Answers GET with a JSON status, UP with 200 or DOWN with 503, taken from an optional
 * CamelContext.
 */
package app.utils.server;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.camel.CamelContext;

/**
 * UP (200) when there is no CamelContext or it is started, DOWN (503) otherwise.
 */
public class LivenessServlet extends HttpServlet {
  /**
   * May be null, meaning there is no Camel context to check; transient because HttpServlet is
   * Serializable.
   */
  private final transient CamelContext camelContext;

  public LivenessServlet(CamelContext camelContext) {
    this.camelContext = camelContext;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    // No context, or a started one, gives up = true; a stopped or starting context gives DOWN with
    // 503.
    boolean up = camelContext == null || camelContext.getStatus().isStarted();
    resp.setStatus(up ? HttpServletResponse.SC_OK : HttpServletResponse.SC_SERVICE_UNAVAILABLE);
    resp.setContentType("application/json");
    // The body is {"status":"UP"} or {"status":"DOWN"}, matching the status code set above.
    resp.getWriter().print(String.format("{\"status\":\"%s\"}", up ? "UP" : "DOWN"));
  }
}
