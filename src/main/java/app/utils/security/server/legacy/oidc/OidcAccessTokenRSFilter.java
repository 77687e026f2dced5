/*
 * A JAX-RS request filter that applies the servlet filter's shared isValid check to the
 * Authorization header. On failure it aborts with 401, so the resource method is not invoked.
 */
package app.utils.security.server.legacy.oidc;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

/**
 * JAX-RS form of {@link OidcAccessTokenServletFilter}.
 */
public class OidcAccessTokenRSFilter implements ContainerRequestFilter {
  private final String validationEndpoint;

  public OidcAccessTokenRSFilter(String validationEndpoint) {
    this.validationEndpoint = validationEndpoint;
  }

  @Override
  public void filter(ContainerRequestContext requestContext) {
    // A request without the header gives null, which isValid rejects without any outgoing call.
    if (!OidcAccessTokenServletFilter.isValid(validationEndpoint,
      requestContext.getHeaderString(HttpHeaders.AUTHORIZATION))) {
      requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
    }
  }
}
