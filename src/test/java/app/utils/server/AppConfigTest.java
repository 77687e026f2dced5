/*
 * Tests how AppJetty and AppConfig read settings: the command-line options, the order in which
 * files, context parameters and system properties override each other, and the generated
 * credentials. All tests share one static configuration that is rebuilt from system properties.
 * Each test therefore puts back what it changes (System.out, logging.config, the test credentials)
 * so later tests see the same starting state.
 */
package app.utils.server;

import static app.utils.server.AppJetty.cfg;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import app.utils.config.AppConfig;
import app.utils.config.ServerConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppConfigTest {
  @TempDir
  Path dir;

  /**
   * Writes the content to a file in the per-test temp directory and returns its path, so that
   * tests can pass real file locations.
   */
  private String write(String name, String content) throws Exception {
    return Files.writeString(dir.resolve(name), content).toString();
  }

  @Test
  void commandLineIsReadAndBannerPrinted() throws Exception {
    String loggingConfig = "src/main/resources/log4j2.xml";
    // Key b is in both files, so the value from the additional location must win. The two
    // context_param options each add one key.
    String[] args = {"--config_location", write("app.properties", "a=config\nb=config\n"),
      "--config_additional_location", write("more.properties", "b=additional\n"), "--server_port", "9123",
      "--context_param", "greeting=hi", "--context_param", "farewell=bye", "--banner", write("banner.txt", "TEST BANNER"), "--logging_config", loggingConfig};
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Sends stdout to a buffer so that the printed banner can be checked. The finally block puts
    // the real stream back even if parsing throws.
    System.setOut(new PrintStream(printed));
    try {
      AppJetty.parseCmdLineAndPrintBanner(args);
    } finally {
      System.setOut(out);
    }
    assertEquals("config", cfg().getString("a"));
    assertEquals("additional", cfg().getString("b"));
    assertEquals(9123, ServerConfig.getPort());
    assertEquals("hi", cfg().getString("greeting"));
    assertEquals("bye", cfg().getString("farewell"));
    assertTrue(printed.toString().contains("TEST BANNER"));
    // The logging_config option must have reconfigured Log4j from that file, so the context's
    // config location equals that file's URI.
    assertEquals(new File(loggingConfig).toURI(), ((LoggerContext) LogManager.getContext(false)).getConfigLocation());
    // Removes the logging.config system property so it does not carry over into other tests.
    System.clearProperty("logging.config");
    // Both --help and an unknown option must end in a RuntimeException.
    assertThrows(RuntimeException.class, () -> AppJetty.parseCmdLineAndPrintBanner(new String[]{"--help"}));
    assertThrows(RuntimeException.class, () -> AppJetty.parseCmdLineAndPrintBanner(new String[]{"--unknown"}));
  }

  @Test
  void layersWinInOrder() throws Exception {
    // The later file beats the earlier one for "file". The third location does not exist and must
    // be skipped without an error.
    AppConfig.setConfigFileLocation(new String[]{write("first.properties", "file=first\nadditional=first\n"),
      write("second.properties", "file=second\n"), dir.resolve("missing.properties").toString()});
    // An additional location outranks every set location, so "additional" becomes extra rather
    // than first.
    AppConfig.addConfigFileLocation(new String[]{write("extra.properties", "additional=extra\nparam=extra\n")});
    // A context parameter beats a file value ("param" gives param, not extra). A system property
    // beats a context parameter ("system" gives system, not param).
    AppConfig.addContextParamProperty("param", "param");
    AppConfig.addContextParamProperty("system", "param");
    TestSupport.set("system", "system");
    assertEquals("second", cfg().getString("file"));
    assertEquals("extra", cfg().getString("additional"));
    assertEquals("param", cfg().getString("param"));
    assertEquals("system", cfg().getString("system"));
    // Returns a stream for a file that exists and null for a missing one.
    assertNotNull(AppConfig.getFileInputStream("config/banner.txt"));
    assertNull(AppConfig.getFileInputStream("missing.txt"));
  }

  @Test
  void credentialsAreGeneratedOnlyWhenMissing() {
    // Removes both credentials and reloads, so that generation finds nothing set.
    System.clearProperty("security.user.name");
    System.clearProperty("security.user.password");
    AppConfig.reload();
    try {
      AppJetty.generateUserNameAndPassword();
      String password = cfg().getString("security.user.password");
      assertEquals("user", cfg().getString("security.user.name"));
      // The generated password is 36 characters long and the user name is fixed to "user".
      assertEquals(36, password.length());
      // A second call must keep the same password, because credentials are generated only when
      // missing.
      AppJetty.generateUserNameAndPassword();
      assertEquals(password, cfg().getString("security.user.password"));
    } finally {
      // Puts back the test:secret credentials that the other tests send.
      TestSupport.setTestCredentials();
    }
  }
}
