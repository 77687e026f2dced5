/*
 * On POST, replies with a JSON goodbye, then stops the optional CamelContext and the engine's
 * Jetty server on a separate thread named shutdown. The reply is flushed first so the caller
 * receives it before the server goes down.
 */
package app.utils.server;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.camel.CamelContext;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * POST answers, then stops the CamelContext if there is one and the engine's server.
 */
public class ShutdownServlet extends HttpServlet {
  private static final Logger LOG = LoggerFactory.getLogger(ShutdownServlet.class);
  private final transient CamelContext camelContext;
  private final transient JettyHTTPServerEngine serverEngine;

  public ShutdownServlet(CamelContext camelContext, JettyHTTPServerEngine serverEngine) {
    this.camelContext = camelContext;
    this.serverEngine = serverEngine;
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    resp.setContentType("application/json");
    resp.getWriter().print("{\"message\":\"Shutting down, bye...\"}");
    // Flushing commits the reply before the stop begins, so the client is not cut off.
    resp.flushBuffer();
    // Stopping runs on its own thread, so doPost returns without waiting for it.
    new Thread(() -> {
      try {
        // Camel stops before the server; with no context, only the server is stopped.
        if (camelContext != null) {
          camelContext.stop();
        }
        serverEngine.getServer().stop();
      } catch (Exception e) {
        // Failures are only logged; the client has already been told shutdown is underway.
        LOG.error("Failed to shut down", e);
      }
    }, "shutdown").start();
  }
}
