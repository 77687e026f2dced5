/*
 * Starts one identity-provider stub and one Jetty server for all tests, with two liveness
 * servlets. One servlet sits behind the legacy OIDC filter, which asks the stub's /validate. The
 * other sits behind the JWT filter, which checks tokens against the stub's /jwks. Each test runs
 * the same token cases against a servlet and against a JAX-RS endpoint that uses the matching CXF
 * provider. The stub lives in a static field and is stopped after all tests.
 */
package app.utils.server;

import static app.utils.server.TestSupport.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.IdentityProviderStub;

class AuthTest {
  private static IdentityProviderStub identityProvider;
  private static String jetty;

  @BeforeAll
  static void startIdentityProvider() throws Exception {
    int port = TestSupport.freePort();
    identityProvider = new IdentityProviderStub(port);
    // Points both auth settings at the stub's port. Because set reloads the configuration,
    // AppJetty picks them up when the filters are built below.
    TestSupport.set("validation.endpoint", "http://localhost:" + port + "/validate",
      "security.oauth2.resource.jwk.key-set-uri", "http://localhost:" + port + "/jwks");
    jetty = TestSupport.startJetty(servletContext -> {
      // false means no basic authentication on the path (see ServerTest), so only the filter added
      // next decides access.
      AppJetty.addServlet(servletContext, new LivenessServlet(null), "oidc", false);
      AppJetty.addLegacyOIDCViaFilter(servletContext, "/oidc");
      AppJetty.addServlet(servletContext, new LivenessServlet(null), "jwt", false);
      AppJetty.addJWTAuthorizationViaFilter(servletContext, "/jwt");
    });
  }

  @AfterAll
  static void stopIdentityProvider() {
    identityProvider.stop();
  }

  /** 200 to a token of the identity provider, 401 to none, to one signed with another key and to an expired one. */
  private static void assertOnlyValidTokensPass(String url) throws Exception {
    // A token valid for another 60 seconds.
    assertEquals(200, get(url, "Authorization", "Bearer " + identityProvider.token("alice", "aud", 60)).statusCode());
    assertEquals(401, get(url).statusCode());
    // A second stub makes its own RSA key, so its tokens fail signature checks here. It is stopped
    // in finally even if the assertion fails.
    IdentityProviderStub other = new IdentityProviderStub(TestSupport.freePort());
    try {
      assertEquals(401, get(url, "Authorization", "Bearer " + other.token("alice", "aud", 60)).statusCode());
    } finally {
      other.stop();
    }
    // A ttl of -10 makes a token that expired ten seconds ago.
    assertEquals(401, get(url, "Authorization", "Bearer " + identityProvider.token("alice", "aud", -10)).statusCode());
  }

  @Test
  void legacyOidcAsksTheValidationEndpoint() throws Exception {
    assertOnlyValidTokensPass(jetty + "/oidc");
    assertOnlyValidTokensPass(TestSupport.publishOnEngine(AppJetty.getLegacyOIDCAuthRSProvider()));
  }

  @Test
  void jwtIsVerifiedWithTheKeySet() throws Exception {
    assertOnlyValidTokensPass(jetty + "/jwt");
    String url = TestSupport.publishOnEngine(AppJetty.getJWTAuthorizationRSProvider("aud"));
    assertOnlyValidTokensPass(url);
    // The JWT provider was built for audience "aud", so a token for "other" must be refused even
    // though its signature and expiry are good.
    assertEquals(401, get(url, "Authorization", "Bearer " + identityProvider.token("alice", "other", 60)).statusCode());
  }
}
