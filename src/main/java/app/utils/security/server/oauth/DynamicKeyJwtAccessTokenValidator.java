/*
 * Extends CXF's JwtAccessTokenValidator to choose the signature key by the token's kid from a
 * cache. The cache is filled from the JWK set at the configured URI, on first need and again
 * whenever a kid is not yet held. Keys are added or overwritten and never removed. validateToken
 * is overridden to check only expiry.
 */
package app.utils.security.server.oauth;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.utils.config.AppConfig;

import org.apache.cxf.rs.security.jose.jwk.JsonWebKey;
import org.apache.cxf.rs.security.jose.jwk.JwkUtils;
import org.apache.cxf.rs.security.jose.jws.JwsHeaders;
import org.apache.cxf.rs.security.jose.jws.JwsSignatureVerifier;
import org.apache.cxf.rs.security.jose.jws.JwsUtils;
import org.apache.cxf.rs.security.jose.jwt.JwtToken;
import org.apache.cxf.rs.security.jose.jwt.JwtUtils;
import org.apache.cxf.rs.security.oauth2.filters.JwtAccessTokenValidator;

/**
 * Verifies a token with the key of its kid in the JWK set at security.oauth2.resource.jwk.key-set-uri, fetched when
 * first needed and again for a kid it does not hold; an expired token is refused.
 */
public class DynamicKeyJwtAccessTokenValidator extends JwtAccessTokenValidator {
  /**
   * Keyed by kid; concurrent requests may read it while a fetch fills it.
   */
  private final Map<String, JsonWebKey> keys = new ConcurrentHashMap<>();

  @Override
  protected JwsSignatureVerifier getInitializedSignatureVerifier(JwsHeaders jwsHeaders) {
    String kid = jwsHeaders.getKeyId();
    // A token without a kid gets no verifier and causes no fetch.
    if (kid == null) {
      return null;
    }
    if (!keys.containsKey(kid)) {
      // Each token with a kid missing from the set triggers another fetch, so tokens with unknown
      // kids refetch every time.
      fetchKeys();
    }
    JsonWebKey key = keys.get(kid);
    // The algorithm comes from the token header; a kid still unknown after the fetch gives no
    // verifier.
    return key == null ? null : JwsUtils.getSignatureVerifier(key, jwsHeaders.getSignatureAlgorithm());
  }

  @Override
  protected void validateToken(JwtToken jwt) {
    // Only expiry is checked here, with getClockOffset() as the allowed skew.
    JwtUtils.validateJwtExpiry(jwt.getClaims(), getClockOffset(), false);
  }

  private void fetchKeys() {
    // Read at each fetch, so after an AppConfig reload the next fetch uses the new URI.
    String keySetUri = AppConfig.getString("security.oauth2.resource.jwk.key-set-uri");
    try {
      for (JsonWebKey key : JwkUtils.readJwkSet(URI.create(keySetUri)).getKeys()) {
        // A kid already held is overwritten by the newly fetched key.
        keys.put(key.getKeyId(), key);
      }
    } catch (IOException e) {
      // Unchecked, so JwtAccessTokenFilter's RuntimeException handler turns a failed fetch into
      // 401.
      throw new UncheckedIOException("Failed to fetch the JWK set at " + keySetUri, e);
    }
  }
}
