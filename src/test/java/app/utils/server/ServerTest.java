/*
 * Tests AppJetty's server setups: the CXF Jetty engine from createServer(Bus), plain Jetty from
 * createServer(), management endpoints with and without a Camel context, basic authentication,
 * CORS, JMX and the JAX-RS servlet. Each server takes a fresh port from TestSupport.freePort,
 * which also sets server.port before the server is created, and the URL is built from that port.
 * Settings are system properties shared by all tests, so a test that changes one sets it back.
 */
package app.utils.server;

import static app.utils.server.TestSupport.AUTH;
import static app.utils.server.TestSupport.freePort;
import static app.utils.server.TestSupport.get;
import static app.utils.server.TestSupport.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.http.HttpClient;

import javax.management.ObjectName;

import org.apache.camel.CamelContext;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;

class ServerTest {

  /** Management endpoints on the engine of createServer(Bus), at http://localhost:port/actuator. */
  private static String startMgmt(CamelContext camelContext, String endpoints) throws IOException {
    set("management.endpoints.web.exposure.include", endpoints, "info.app.name", "demo");
    // Must run before createServer so that server.port already holds this port when the engine is
    // made.
    int port = freePort();
    Bus bus = BusFactory.newInstance().createBus();
    JettyHTTPServerEngine engine = AppJetty.createServer(bus);
    ServletContextHandler servletContext = new ServletContextHandler();
    // Without Camel, Prometheus is turned on only if the endpoint list names it. With a Camel
    // context, the other overload is used and Prometheus stays off.
    if (camelContext == null) {
      AppJetty.addMgmtEndpoints(engine, servletContext, endpoints.contains("prometheus"));
    } else {
      AppJetty.addMgmtEndpoints(camelContext, engine, servletContext, false);
    }
    // Starts the server only after the endpoints have been added to the servlet context.
    AppJetty.startServer(bus, engine, servletContext);
    return "http://localhost:" + port + "/actuator";
  }

  @Test
  void jaxRsServiceAnswersOnTheEngine() throws Exception {
    assertEquals("hello", get(TestSupport.publishOnEngine(null)).body());
  }

  @Test
  void jaxRsBasicAuthenticationNeedsTheConfiguredUser() throws Exception {
    String url = TestSupport.publishOnEngine(AppJetty.getBasicAuthRSProvider());
    assertEquals("hello", get(url, AUTH).body());
    assertEquals(401, get(url).statusCode());
    // Basic credentials other than the configured test user are refused like none at all.
    assertEquals(401, get(url, "Authorization", "Basic dGVzdDp3cm9uZw==").statusCode());
  }

  @Test
  void managementEndpointsAnswerThroughTheHandler() throws Exception {
    String base = startMgmt(null, "health,info,prometheus,jolokia,shutdown");
    // Endpoints are secured unless configured otherwise, so every one answers 401 without
    // credentials.
    for (String endpoint : new String[]{"/health", "/ready", "/info", "/prometheus", "/jolokia/version"}) {
      assertEquals(401, get(base + endpoint).statusCode(), endpoint);
    }
    assertEquals("{\"status\":\"UP\"}", get(base + "/health", AUTH).body());
    assertEquals("{\"status\":\"UP\"}", get(base + "/ready", AUTH).body());
    // The info.app.name property set in startMgmt shows up as app.name in /info.
    assertEquals("{\"app.name\":\"demo\"}", get(base + "/info", AUTH).body());
    String metrics = get(base + "/prometheus", AUTH).body();
    // The metrics must include both a Micrometer JVM memory meter and a name taken from the
    // java.lang Memory MBean.
    assertTrue(metrics.contains("jvm_memory_used_bytes") && metrics.contains("java_lang_Memory_"), metrics);
    assertTrue(get(base + "/jolokia/read/java.lang:type=Memory/HeapMemoryUsage", AUTH).body()
      .contains("\"used\":"));
    // GET on /shutdown gets 405. Only an authenticated POST shuts the server down.
    assertEquals(405, get(base + "/shutdown", AUTH).statusCode());
    assertEquals(401, TestSupport.send(HttpClient.newHttpClient(), "POST", base + "/shutdown").statusCode());
    assertEquals(200, TestSupport.send(HttpClient.newHttpClient(), "POST", base + "/shutdown", AUTH).statusCode());
    // Gives the shutdown a second to finish, after which the connection must be refused.
    Thread.sleep(1000);
    assertThrows(IOException.class, () -> get(base + "/health"));
  }

  @Test
  void managementEndpointsOpenWhenNotSecured() throws Exception {
    set("management.endpoints.secured", "false");
    // With security off, /health answers without credentials. The setting is put back in finally
    // so later tests run secured.
    try {
      assertEquals(200, get(startMgmt(null, "health") + "/health").statusCode());
    } finally {
      set("management.endpoints.secured", "true");
    }
  }

  @Test
  void camelContextStatusDrivesHealthAndInfo() throws Exception {
    DefaultCamelContext camelContext = new DefaultCamelContext();
    camelContext.setName("demo-camel");
    // The context is started before the endpoints are added, so /ready answers 200 at first.
    camelContext.start();
    String base = startMgmt(camelContext, "health,info");
    assertTrue(get(base + "/info", AUTH).body().contains("\"name\":\"demo-camel\""));
    assertEquals(200, get(base + "/ready", AUTH).statusCode());
    // Stopping Camel must turn /health to DOWN and /ready to 503 on the running server.
    camelContext.stop();
    assertEquals("{\"status\":\"DOWN\"}", get(base + "/health", AUTH).body());
    assertEquals(503, get(base + "/ready", AUTH).statusCode());
  }

  @Test
  void basicAuthenticationProtectsEachPath() throws Exception {
    String url = TestSupport.startJetty(servletContext -> {
      // true puts basic authentication on the path. Both protected paths are checked one by one,
      // and the open path needs no credentials.
      AppJetty.addServlet(servletContext, new LivenessServlet(null), "first", true);
      AppJetty.addServlet(servletContext, new LivenessServlet(null), "second", true);
      AppJetty.addServlet(servletContext, new LivenessServlet(null), "open", false);
    });
    for (String path : new String[]{"/first", "/second"}) {
      assertEquals(401, get(url + path).statusCode());
      assertEquals(200, get(url + path, AUTH).statusCode());
    }
    assertEquals(200, get(url + "/open").statusCode());
  }

  @Test
  void crossOriginPreflightIsAnswered() throws Exception {
    String url = TestSupport.startJetty(servletContext -> {
      // The cross-origin filter is added before the servlet. A preflight OPTIONS with an Origin
      // and a requested method must get that origin echoed back, plus an allowed-methods header.
      AppJetty.addCrossOriginFilter(servletContext);
      AppJetty.addServlet(servletContext, new LivenessServlet(null), "health", false);
    });
    var response = TestSupport.send(HttpClient.newHttpClient(), "OPTIONS", url + "/health",
      "Origin", "http://example.org", "Access-Control-Request-Method", "GET");
    assertEquals("http://example.org", response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
    assertTrue(response.headers().firstValue("Access-Control-Allow-Methods").isPresent());
  }

  @Test
  void jmxManagementRegistersCxfMBeans() throws Exception {
    Bus bus = BusFactory.newInstance().createBus();
    // The pattern matches any MBean that carries this bus id, so at least one must be registered
    // after addJmxManagement.
    ObjectName busNames = new ObjectName("org.apache.cxf:bus.id=" + bus.getId() + ",*");
    AppJetty.addJmxManagement(bus);
    assertTrue(ManagementFactory.getPlatformMBeanServer().queryNames(busNames, null).size() > 0);
  }

  @Test
  void plainJettyServesJaxRsServlet() throws Exception {
    // The resource is passed by class name, and its /hello path is served from the root context.
    String url = TestSupport.startJetty(servletContext ->
      AppJetty.addCxfJaxRSServlet(servletContext, TestSupport.Hello.class.getName()));
    assertEquals("hello", get(url + "/hello").body());
  }
}
