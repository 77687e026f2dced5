/*
 * Reads server and management settings from AppConfig, each with a default for when the value is
 * unset, and for the string settings also when it is empty. The URL helpers combine these getters,
 * so they follow any reload of AppConfig.
 */
package app.utils.config;

import java.util.Arrays;

public class ServerConfig {

  public static int getPort() {
    return AppConfig.getInstance().getConfigs().getInt("server.port", 8080);
  }

  public static String getHost() {
    return AppConfig.getNonEmptyString("server.address", "0.0.0.0");
  }

  public static String getProtocol() {
    return AppConfig.getBoolean("security.require-ssl", false) ? "https" : "http";
  }

  public static String getServletContextPath() {
    return AppConfig.getNonEmptyString("server.servlet.context-path", "");
  }

  public static String getMgmtContextPath() {
    return AppConfig.getNonEmptyString("management.endpoints.web.base-path", "/actuator");
  }

  public static String getMgmtEndpointsPrefix() {
    return String.format("%s://%s:%d%s", getProtocol(), getHost(), getPort(), getMgmtContextPath());
  }

  public static String[] getMgmtEndpointsToAdd() {
    // Splits on commas and trims each entry: "health, info" gives health and info, while "a,,b"
    // keeps an empty middle entry.
    return Arrays.stream(AppConfig.getNonEmptyString("management.endpoints.web.exposure.include", "health,info")
      .split(",")).map(String::trim).toArray(String[]::new);
  }
}
