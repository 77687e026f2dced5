/*
 * Gives the same UP/DOWN answer as LivenessServlet under a type of its own.
 */
package app.utils.server;

import org.apache.camel.CamelContext;

public class ReadinessServlet extends LivenessServlet {

  public ReadinessServlet(CamelContext camelContext) {
    super(camelContext);
  }
}
