/*
 * A servlet filter that requires an Authorization header starting exactly with "Bearer ". It
 * passes the remainder to its own DynamicKeyJwtAccessTokenValidator, answers 401 for a missing
 * header or any runtime failure, and otherwise continues the chain.
 */
package app.utils.security.server.oauth;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.cxf.rs.security.oauth2.provider.OAuthServiceException;

/**
 * Lets a request through only with a valid "Authorization: Bearer jwt".
 */
public class JwtAccessTokenFilter implements Filter {
  private static final String BEARER = "Bearer ";
  /**
   * One validator per filter instance, so every request through this filter shares its key cache.
   */
  private final DynamicKeyJwtAccessTokenValidator validator = new DynamicKeyJwtAccessTokenValidator();

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException {
    String authorization = ((HttpServletRequest) request).getHeader("Authorization");
    try {
      // The prefix check is case-sensitive: "bearer abc" is refused.
      if (authorization == null || !authorization.startsWith(BEARER)) {
        throw new OAuthServiceException("Bearer token missing");
      }
      // Strips the seven-character prefix: "Bearer abc" passes "abc".
      validator.validateAccessToken(null, "Bearer", authorization.substring(BEARER.length()), null);
    } catch (RuntimeException e) {
      ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
      // Returning here keeps a refused request from reaching the chain.
      return;
    }
    // Outside the try, so downstream runtime failures are not turned into 401.
    chain.doFilter(request, response);
  }
}
