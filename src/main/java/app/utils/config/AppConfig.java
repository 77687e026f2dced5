/*
 * Holds one lazily built composite configuration that every static lookup reads. The file lists
 * are read only in the constructor, so changes to them take effect at the first getInstance or the
 * next reload. Context params live in a single shared object that each instance includes, so they
 * take effect at once. Files are read from disk, else from the classpath.
 */
package app.utils.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.SystemConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Layered settings, first wins: system properties, context params, additional config files (a later file before an
 * earlier one), config files (the same order).
 */
public class AppConfig {
  private static final Logger LOG = LoggerFactory.getLogger(AppConfig.class);

  /**
   * Created on first use and replaced, never cleared, by reload.
   */
  private static AppConfig instance;
  /**
   * Default list; setConfigFileLocation replaces it as a whole, while addConfigFileLocation
   * appends to the separate additional list.
   */
  private static List<String> configFiles = List.of("config/application.properties");
  private static final List<String> additionalConfigFiles = new ArrayList<>();
  /**
   * The same object goes into every instance, so a property set after construction is visible
   * without a reload.
   */
  private static final BaseConfiguration contextParams = new BaseConfiguration();

  /**
   * CompositeConfiguration consults its members in the order they were added, and the first one
   * holding a key answers.
   */
  private final CompositeConfiguration configs = new CompositeConfiguration();

  private AppConfig() {
    configs.addConfiguration(new SystemConfiguration());
    configs.addConfiguration(contextParams);
    List<String> files = new ArrayList<>(configFiles);
    files.addAll(additionalConfigFiles);
    // Reversing makes the last-named file the first one added, and so the strongest. With
    // configFiles [a] and additional [b, c], the order becomes c, b, a: c beats b, and b beats a.
    Collections.reverse(files);
    for (String file : files) {
      try (InputStream in = getFileInputStream(file)) {
        // A location found neither on disk nor on the classpath is only logged, so a missing
        // default file does not stop startup.
        if (in == null) {
          LOG.warn("Config file {} not found, skipped", file);
          continue;
        }
        PropertiesConfiguration properties = new PropertiesConfiguration();
        new FileHandler(properties).load(in);
        // Added only after a complete load, so a file that fails to parse contributes nothing.
        configs.addConfiguration(properties);
      } catch (IOException | ConfigurationException e) {
        // One unreadable file is logged and the remaining files are still loaded.
        LOG.error("Failed to read config file " + file, e);
      }
    }
  }

  /**
   * Synchronized so that concurrent first calls build only one instance.
   */
  public static synchronized AppConfig getInstance() {
    if (instance == null) {
      instance = new AppConfig();
    }
    return instance;
  }

  public CompositeConfiguration getConfigs() {
    return configs;
  }

  public static synchronized void reload() {
    // The new instance must be in place before logging.config is read, because getString goes
    // through getInstance; otherwise the old value would be used.
    instance = new AppConfig();
    String loggingConfig = getString("logging.config");
    if (StringUtils.isNotEmpty(loggingConfig)) {
      ((LoggerContext) LogManager.getContext(false)).setConfigLocation(new File(loggingConfig).toURI());
    }
  }

  public static synchronized void setConfigFileLocation(String[] locations) {
    // Arrays.asList gives a fixed-size view of the caller's array.
    configFiles = Arrays.asList(locations);
  }

  public static synchronized void addConfigFileLocation(String[] locations) {
    // Appended in call order, duplicates kept; later entries take precedence after the reversal in
    // the constructor.
    additionalConfigFiles.addAll(Arrays.asList(locations));
  }

  public static void addContextParamProperty(String key, String value) {
    contextParams.setProperty(key, value);
  }

  /** @return the file at location, else the classpath resource, else null */
  public static InputStream getFileInputStream(String location) throws IOException {
    File file = new File(location);
    // A path naming an existing regular file wins. A directory or absent path falls back to the
    // classpath lookup, which yields null when nothing matches.
    return file.isFile() ? new FileInputStream(file) : AppConfig.class.getClassLoader().getResourceAsStream(location);
  }

  public static String getString(String key) {
    return getInstance().getConfigs().getString(key);
  }

  public static boolean getBoolean(String key, boolean defaultValue) {
    return getInstance().getConfigs().getBoolean(key, defaultValue);
  }

  public static String getNonEmptyString(String key, String defaultValue) {
    String value = getString(key);
    // A missing value and a value set to an empty string both give the default.
    return StringUtils.isEmpty(value) ? defaultValue : value;
  }
}
