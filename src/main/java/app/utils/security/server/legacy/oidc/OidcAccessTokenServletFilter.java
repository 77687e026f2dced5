/*
 * A servlet filter that checks each request by forwarding its Authorization header unchanged to a
 * fixed validation endpoint, and continues the chain only on a 2xx answer, otherwise replying 401.
 * isValid is static and package-visible so that the JAX-RS filter shares the same check. Each
 * checked request costs one outgoing HTTP call.
 */
package app.utils.security.server.legacy.oidc;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets a request through only when the validation endpoint answers 2xx to its Authorization header.
 */
public class OidcAccessTokenServletFilter implements Filter {
  private static final Logger LOG = LoggerFactory.getLogger(OidcAccessTokenServletFilter.class);
  private final String validationEndpoint;

  public OidcAccessTokenServletFilter(String validationEndpoint) {
    this.validationEndpoint = validationEndpoint;
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException {
    // The casts assume an HTTP servlet request and response.
    if (isValid(validationEndpoint, ((HttpServletRequest) request).getHeader("Authorization"))) {
      chain.doFilter(request, response);
    } else {
      ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }
  }

  /**
   * A null header returns false before any connection is opened.
   */
  static boolean isValid(String validationEndpoint, String authorization) {
    if (authorization == null) {
      return false;
    }
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(validationEndpoint).openConnection();
      connection.setRequestProperty("Authorization", authorization);
      // getResponseCode sends the request. For example, 200 and 299 pass, while 300 and 401 fail.
      int status = connection.getResponseCode();
      connection.disconnect();
      return status >= 200 && status < 300;
    } catch (IOException e) {
      LOG.error("Calling validation endpoint " + validationEndpoint + " failed", e);
      return false;
    }
  }
}
