package app.utils.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.function.Consumer;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import app.utils.config.AppConfig;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/** Helpers of the tests: settings, ports, HTTP calls, a JAX-RS resource and the servers that AppJetty makes. */
public final class TestSupport {
  /** Headers with the test credentials, test:secret. */
  public static final String[] AUTH = {"Authorization", "Basic dGVzdDpzZWNyZXQ="};

  static {
    // Runs on first use of this class, so the test:secret credentials are in place before any test
    // sends AUTH.
    setTestCredentials();
  }

  @Path("/hello")
  public static class Hello {
    @GET
    public String hello() {
      return "hello";
    }
  }

  public static void setTestCredentials() {
    set("security.user.name", "test", "security.user.password", "secret");
  }

  /** Sets system properties, key then value, and reloads the configuration. */
  public static void set(Object... keyValues) {
    // keyValues must have an even length, or i + 1 runs past the end. toString lets callers pass
    // numbers, booleans and Files.
    for (int i = 0; i < keyValues.length; i += 2) {
      System.setProperty(keyValues[i].toString(), keyValues[i + 1].toString());
    }
    // The reload comes once, after every property is set, so the configuration sees them together.
    AppConfig.reload();
  }

  /** A free port, also set as server.port. */
  public static int freePort() throws IOException {
    // Port 0 lets the system choose a free port. The socket closes on return, leaving the port for
    // the caller to bind.
    try (ServerSocket socket = new ServerSocket(0)) {
      set("server.port", socket.getLocalPort());
      return socket.getLocalPort();
    }
  }

  public static HttpResponse<String> send(HttpClient client, String method, String url, String... headers) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).method(method, HttpRequest.BodyPublishers.noBody());
    // HttpRequest.Builder.headers rejects an empty array, so it is called only when headers are
    // given. They go as name, value pairs.
    if (headers.length > 0) {
      request.headers(headers);
    }
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  public static HttpResponse<String> get(String url, String... headers) throws Exception {
    return send(HttpClient.newHttpClient(), "GET", url, headers);
  }

  /** A started plain Jetty server of AppJetty.createServer() on a free port, its context set up by setup. */
  public static String startJetty(Consumer<ServletContextHandler> setup) throws Exception {
    // This must come before createServer(), which takes server.port from the configuration.
    int port = freePort();
    Server server = AppJetty.createServer();
    setup.accept(new ServletContextHandler(server, "/"));
    server.start();
    return "http://localhost:" + port;
  }

  /** Hello at url/hello, published on a new bus behind provider (none if null). */
  public static String publish(Bus bus, String url, Object provider) {
    JAXRSServerFactoryBean rsServer = new JAXRSServerFactoryBean();
    rsServer.setBus(bus);
    rsServer.setAddress(url);
    rsServer.setResourceClasses(Hello.class);
    if (provider != null) {
      rsServer.setProvider(provider);
    }
    rsServer.create();
    return url + "/hello";
  }

  /** Hello published on the engine of AppJetty.createServer(Bus) on a free port. */
  public static String publishOnEngine(Object provider) throws IOException {
    int port = freePort();
    Bus bus = BusFactory.newInstance().createBus();
    // The engine for this port is made on the bus before publishing, so the endpoint is served by
    // it.
    AppJetty.createServer(bus);
    return publish(bus, "http://localhost:" + port + "/api", provider);
  }
}
