// STAND-IN identity provider for tries and tests (not a sign-in service); see the class comment.
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.cxf.rs.security.jose.jwa.SignatureAlgorithm;
import org.apache.cxf.rs.security.jose.jwk.JsonWebKeys;
import org.apache.cxf.rs.security.jose.jwk.JwkUtils;
import org.apache.cxf.rs.security.jose.jws.JwsHeaders;
import org.apache.cxf.rs.security.jose.jws.JwsJwtCompactConsumer;
import org.apache.cxf.rs.security.jose.jws.JwsJwtCompactProducer;
import org.apache.cxf.rs.security.jose.jws.JwsUtils;
import org.apache.cxf.rs.security.jose.jwt.JwtClaims;

/**
 * STAND-IN for an identity provider, for tries and tests only: not a sign-in service. On localhost:PORT it makes an
 * RSA key at start and serves GET /jwks (its JWK set), GET /token?sub=S&aud=A&ttl=SECONDS (a JWT signed with it) and
 * GET /validate (200 for "Authorization: Bearer jwt" it signed that has not expired, else 401).
 * Run: java -cp CLASSPATH stubs/IdentityProviderStub.java PORT
 */
public class IdentityProviderStub {
  private static final String KID = "stub-key";
  private final KeyPair keyPair;
  private final HttpServer server;

  public IdentityProviderStub(int port) throws IOException, NoSuchAlgorithmException {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    keyPair = generator.generateKeyPair();
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/jwks", ex -> reply(ex, 200, JwkUtils.jwkSetToJson(new JsonWebKeys(
      JwkUtils.fromRSAPublicKey((RSAPublicKey) keyPair.getPublic(), "RS256", KID)))));
    // Issues a signed token for any sub and aud given in the query without authenticating the
    // caller, unlike a real identity provider, which signs users in first.
    server.createContext("/token", ex -> {
      Map<String, String> query = new HashMap<>();
      for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
        String[] kv = pair.split("=", 2);
        query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
      }
      reply(ex, 200, token(query.get("sub"), query.get("aud"), Long.parseLong(query.getOrDefault("ttl", "300"))));
    });
    server.createContext("/validate", ex -> reply(ex, isValid(ex.getRequestHeaders().getFirst("Authorization")) ? 200 : 401, ""));
    server.start();
  }

  public String token(String subject, String audience, long ttlSeconds) {
    long now = System.currentTimeMillis() / 1000;
    JwtClaims claims = new JwtClaims();
    claims.setSubject(subject);
    claims.setAudience(audience);
    claims.setIssuedAt(now);
    claims.setExpiryTime(now + ttlSeconds);
    JwsHeaders headers = new JwsHeaders(SignatureAlgorithm.RS256);
    headers.setKeyId(KID);
    return new JwsJwtCompactProducer(headers, claims)
      .signWith(JwsUtils.getPrivateKeySignatureProvider(keyPair.getPrivate(), SignatureAlgorithm.RS256));
  }

  private boolean isValid(String authorization) {
    try {
      JwsJwtCompactConsumer consumer = new JwsJwtCompactConsumer(authorization.substring("Bearer ".length()));
      return consumer.verifySignatureWith(keyPair.getPublic(), SignatureAlgorithm.RS256)
        && consumer.getJwtClaims().getExpiryTime() > System.currentTimeMillis() / 1000;
    } catch (RuntimeException e) {
      return false;
    }
  }

  private static void reply(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    new IdentityProviderStub(Integer.parseInt(args[0]));
    System.out.println("Identity provider stand-in on http://localhost:" + args[0]);
  }
}
