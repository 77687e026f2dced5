/*
 * Starts an embedded HTTP service on CXF's default bus, using AppJetty helpers for command-line
 * parsing, credentials, the Jetty engine, JMX and the management endpoints, in the order main
 * calls them. It then publishes HelloResource at the address built from ServerConfig, with
 * AppJetty's basic-auth provider. The main thread stays in join until the Jetty server stops, then
 * shuts the bus down.
 */
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import app.utils.config.ServerConfig;
import app.utils.server.AppJetty;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Example service: management endpoints under /actuator and GET /hello behind basic authentication.
 */
public class ExampleApp {

  @Path("/hello")
  public static class HelloResource {
    @GET
    @Produces("text/plain")
    public String hello() {
      // Returns the greeting setting, or hello when cfg() has no such key, plus a newline so
      // command-line clients end on a fresh line.
      return AppJetty.cfg().getString("greeting", "hello") + "\n";
    }
  }

  public static void main(String[] args) throws Exception {
    AppJetty.parseCmdLineAndPrintBanner(args);
    AppJetty.generateUserNameAndPassword();
    Bus bus = BusFactory.getDefaultBus(true);
    JettyHTTPServerEngine engine = AppJetty.createServer(bus);
    AppJetty.addJmxManagement(bus);
    ServletContextHandler servletContext = new ServletContextHandler();
    AppJetty.addMgmtEndpoints(engine, servletContext, true);
    AppJetty.startServer(bus, engine, servletContext);

    JAXRSServerFactoryBean rsServer = new JAXRSServerFactoryBean();
    rsServer.setBus(bus);
    rsServer.setAddress(String.format("%s://%s:%d%s", ServerConfig.getProtocol(), ServerConfig.getHost(),
      ServerConfig.getPort(), ServerConfig.getServletContextPath()));
    rsServer.setResourceClasses(HelloResource.class);
    rsServer.setProvider(AppJetty.getBasicAuthRSProvider());
    rsServer.create();
    // Blocks until the Jetty server stops; only then is the bus shut down.
    engine.getServer().join();
    bus.shutdown(true);
  }
}
