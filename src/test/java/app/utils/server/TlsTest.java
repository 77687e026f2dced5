/*
 * Makes one self-signed PKCS12 key with the JDK's keytool before all tests and builds a client
 * SSLContext that trusts only that key. The tests then check HTTPS on the CXF engine, TLS for a
 * single URL, plain Jetty and Camel's SSL context parameters. setTls switches security.require-ssl
 * and sets the key store properties through TestSupport.set, which reloads the configuration. The
 * check after each test turns TLS off again so other tests serve plain HTTP.
 */
package app.utils.server;

import static app.utils.server.TestSupport.AUTH;
import static app.utils.server.TestSupport.send;
import static app.utils.server.TestSupport.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpClient;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import app.utils.config.ServerConfig;

import org.apache.camel.impl.DefaultCamelContext;
import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TlsTest {
  @TempDir
  static Path dir;
  private static File keyStore;
  private static SSLContext trusting;

  @BeforeAll
  static void makeKeyStore() throws Exception {
    keyStore = dir.resolve("server.p12").toFile();
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
      "-genkeypair", "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "server",
      "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2").inheritIO().start();
    // keytool must exit with 0, or no key store exists for the tests.
    assertEquals(0, keytool.waitFor());
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // The server's own key store is used as the trust store, so clients trust exactly that
    // self-signed certificate.
    trust.init(KeyStore.getInstance(keyStore, "secret".toCharArray()));
    trusting = SSLContext.getInstance("TLS");
    // No key managers are given, so the client presents no certificate of its own.
    trusting.init(null, trust.getTrustManagers(), null);
  }

  /**
   * set stores values with toString: on becomes "true" or "false", and the file becomes its path.
   */
  private static void setTls(boolean on) {
    set("security.require-ssl", on, "server.ssl.key-store", keyStore, "server.ssl.key-store-password", "secret",
      "server.ssl.key-store-type", "PKCS12", "server.ssl.key-store-alias", "server");
  }

  private static int httpsGet(String url) throws Exception {
    // Sends the test credentials over TLS with the trusting context and returns only the status.
    return send(HttpClient.newBuilder().sslContext(trusting).build(), "GET", url, AUTH).statusCode();
  }

  @AfterEach
  void tlsOff() {
    // Turns TLS off after every test so it does not leak into the next one.
    setTls(false);
  }

  @Test
  void engineServesHttps() throws Exception {
    setTls(true);
    int port = TestSupport.freePort();
    // With require-ssl on, the management prefix starts with https.
    assertTrue(ServerConfig.getMgmtEndpointsPrefix().startsWith("https://"));
    Bus bus = BusFactory.newInstance().createBus();
    JettyHTTPServerEngine engine = AppJetty.createServer(bus);
    ServletContextHandler servletContext = new ServletContextHandler();
    AppJetty.addMgmtEndpoints(engine, servletContext, false);
    AppJetty.startServer(bus, engine, servletContext);
    assertEquals(200, httpsGet("https://localhost:" + port + "/actuator/health"));
    // Publishing on the same bus with the same port reaches the same engine, which now also serves
    // the JAX-RS resource over HTTPS.
    assertEquals(200, httpsGet(TestSupport.publish(bus, "https://localhost:" + port + "/api", null)));
  }

  @Test
  void sslSupportForUrlTurnsOnHttpsOnlyForHttpsUrls() throws Exception {
    // TLS is off globally. addSSLSupport with an https URL must still turn on TLS for that URL's
    // port, while an http URL stays plain.
    setTls(false);
    String https = "https://localhost:" + TestSupport.freePort() + "/tls";
    AppJetty.addSSLSupport(https);
    assertEquals(200, httpsGet(TestSupport.publish(BusFactory.getDefaultBus(true), https, null)));
    String http = "http://localhost:" + TestSupport.freePort() + "/plain";
    AppJetty.addSSLSupport(http);
    assertEquals(200, TestSupport.get(TestSupport.publish(BusFactory.getDefaultBus(true), http, null)).statusCode());
  }

  @Test
  void plainJettyServerServesHttps() throws Exception {
    setTls(true);
    int port = TestSupport.freePort();
    Server server = AppJetty.createServer();
    // TLS is added to the server before the servlet is registered and the server is started.
    AppJetty.addSSLSupport(server);
    AppJetty.addServlet(new ServletContextHandler(server, "/"), new LivenessServlet(null), "health", false);
    server.start();
    assertEquals(200, httpsGet("https://localhost:" + port + "/health"));
    set("server.ssl.key-store", dir.resolve("missing.p12"));
    RuntimeException e = assertThrows(RuntimeException.class, () -> AppJetty.addSSLSupport(new Server()));
    assertTrue(e.getMessage().contains("file not found"));
  }

  @Test
  void camelSslContextHoldsTheKey() throws Exception {
    // With TLS off, buildSSLContext returns null.
    assertNull(AppJetty.buildSSLContext());
    setTls(true);
    SSLContext sslContext = AppJetty.buildSSLContext().createSSLContext(new DefaultCamelContext());
    // Port 0 lets the system pick a free port for the server socket.
    try (SSLServerSocket server = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket(0)) {
      // Both sides must handshake at the same time, so the server side accepts on another thread.
      // Its failures are wrapped so that accepted.get() throws them.
      CompletableFuture<Void> accepted = CompletableFuture.runAsync(() -> {
        try (SSLSocket socket = (SSLSocket) server.accept()) {
          socket.startHandshake();
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      });
      try (SSLSocket client = (SSLSocket) trusting.getSocketFactory().createSocket("localhost", server.getLocalPort())) {
        client.startHandshake();
        // The server socket made from Camel's context must present the keytool certificate,
        // CN=localhost.
        assertEquals("CN=localhost", ((X509Certificate) client.getSession().getPeerCertificates()[0])
          .getSubjectX500Principal().getName());
      }
      // Waits for the server side and throws if its handshake failed.
      accepted.get();
    }
  }
}
