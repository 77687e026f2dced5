/*
 * A CXF Jetty handler that passes every request it receives, unchanged, to a single management
 * ServletContextHandler. The constructor sets that context's path, so whatever handlers the
 * context carries, including a security handler, apply to those requests.
 */
package app.utils.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.cxf.Bus;
import org.apache.cxf.transport.http_jetty.JettyHTTPHandler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Hands each request under the management context path to the management servlet context, with its security handler.
 */
public class ManagementEndpointsHTTPHandler extends JettyHTTPHandler {
  private final ServletContextHandler mgmtContext;

  public ManagementEndpointsHTTPHandler(Bus bus, ServletContextHandler mgmtContext, String mgmtContextPath) {
    super(bus);
    this.mgmtContext = mgmtContext;
    // Mutates the passed context, so any path set on it earlier is overridden.
    mgmtContext.setContextPath(mgmtContextPath);
  }

  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {
    // Full delegation: target and request go to the context as received, with no handling here.
    mgmtContext.handle(target, baseRequest, request, response);
  }
}
