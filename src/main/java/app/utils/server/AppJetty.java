/*
 * Builds and wires an embedded Jetty HTTP server for the application, either through CXF's
 * JettyHTTPServerEngineFactory or as a plain Jetty Server, with settings read from AppConfig and
 * ServerConfig. Management servlets (jolokia, prometheus, health/ready, info, shutdown) are added
 * to a servlet context that startServer mounts under the management prefix. Protected paths share
 * one BASIC constraint security handler whose single user comes from security.user.name and
 * security.user.password. TLS material from the server.ssl.* keys is turned into CXF, Jetty or
 * Camel form depending on the caller. The expected start order is parseCmdLineAndPrintBanner, then
 * generateUserNameAndPassword, then endpoint setup, because later steps read the system properties
 * and reloaded configuration that the earlier steps set.
 */
package app.utils.server;

import app.utils.config.AppConfig;
import app.utils.config.ServerConfig;
import app.utils.security.server.legacy.oidc.OidcAccessTokenRSFilter;
import app.utils.security.server.legacy.oidc.OidcAccessTokenServletFilter;
import app.utils.security.server.oauth.DynamicKeyJwtAccessTokenValidator;
import app.utils.security.server.oauth.JwtAccessTokenFilter;
import app.utils.server.management.info.InfoServlet;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.binder.jetty.JettyConnectionMetrics;
import io.micrometer.core.instrument.binder.jetty.JettySslHandshakeMetrics;
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmHeapPressureMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.logging.Log4j2Metrics;
import io.micrometer.core.instrument.binder.system.DiskSpaceMetrics;
import io.micrometer.core.instrument.binder.system.FileDescriptorMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.binder.system.UptimeMetrics;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.MetricsServlet;
import io.prometheus.jmx.BuildInfoCollector;
import io.prometheus.jmx.JmxCollector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Scanner;
import java.util.UUID;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;

import org.apache.camel.CamelContext;
import org.apache.camel.support.jsse.KeyManagersParameters;
import org.apache.camel.support.jsse.KeyStoreParameters;
import org.apache.camel.support.jsse.SSLContextParameters;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.configuration.jsse.TLSServerParameters;
import org.apache.cxf.configuration.jsse.TLSServerParametersConfig;
import org.apache.cxf.configuration.security.ClientAuthentication;
import org.apache.cxf.configuration.security.KeyManagersType;
import org.apache.cxf.configuration.security.KeyStoreType;
import org.apache.cxf.configuration.security.TLSServerParametersType;
import org.apache.cxf.jaxrs.provider.dom4j.DOM4JProvider;
import org.apache.cxf.jaxrs.security.JAASAuthenticationFilter;
import org.apache.cxf.jaxrs.servlet.CXFNonSpringJaxrsServlet;
import org.apache.cxf.management.counters.CounterRepository;
import org.apache.cxf.management.jmx.InstrumentationManagerImpl;
import org.apache.cxf.rs.security.oauth2.filters.JwtAccessTokenValidator;
import org.apache.cxf.rs.security.oauth2.filters.OAuthRequestFilter;
import org.apache.cxf.transport.http_jetty.JettyHTTPHandler;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.apache.http.client.utils.URIBuilder;
import org.eclipse.jetty.http.HttpScheme;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Password;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jolokia.http.AgentServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppJetty {
  private static final Logger LOG = LoggerFactory.getLogger(AppJetty.class);


  /**
   *  For backwards compatibility we can set config_additional_location or spring.config.additional-location both will work.
   *  If they are both set then they both a merged and applied. No smarts take place here.
   */
  private static final String CONFIG_ADDITIONAL_LOCATION = "config_additional_location";
  private static final String SPRING_CONFIG_ADDITIONAL_LOCATION = "spring.config.additional-location";

  /**
   * Looked up on every call instead of being cached in a field, so each read goes through whatever
   * AppConfig.getInstance returns at that moment, including after AppConfig.reload.
   */
  public static CompositeConfiguration cfg() {
    return AppConfig.getInstance().getConfigs();
  }

  @Deprecated
  public static Server createServer() {
    // Jetty's Server(int) creates one connector on this port with no host set, so it listens on
    // all interfaces, unlike the CXF engine below which binds ServerConfig.getHost.
    int webPort = ServerConfig.getPort();
    return new Server(webPort);
  }

  @Deprecated
  public static void addCxfJaxRSServlet(ServletContextHandler servletContext, String applicationClassName) {
    // CXF builds the JAX-RS resources from the class name given in jaxrs.serviceClasses and adds
    // the DOM4J provider, serving everything below the configured servlet context path.
    ServletHolder cxfServletHolder = new ServletHolder(new CXFNonSpringJaxrsServlet());
    cxfServletHolder.setInitParameter("jaxrs.serviceClasses", applicationClassName);
    cxfServletHolder.setInitParameter("jaxrs.providers", DOM4JProvider.class.getName());
    servletContext.addServlet(cxfServletHolder, ServerConfig.getServletContextPath() + "/*");
  }

  public static JettyHTTPServerEngine createServer(Bus cxfBus) {
    // The factory comes from the bus, so TLS parameters registered on it for this host and port
    // apply to the engine it creates next; that is why the TLS step runs before
    // createJettyHTTPServerEngine.
    JettyHTTPServerEngineFactory serverEngineFactory = cxfBus.getExtension(JettyHTTPServerEngineFactory.class);

    //setup TLS
    if (AppConfig.getBoolean("security.require-ssl", false)) {
      try {
        TLSServerParameters params = getTLSConfig();
        serverEngineFactory.setTLSServerParametersForPort(ServerConfig.getHost(), ServerConfig.getPort(), params);
      } catch (GeneralSecurityException | IOException e) {
        // A TLS failure is only logged, and engine creation still goes ahead for the same host,
        // port and protocol.
        LOG.error(String.format("Setting Jetty server SSL resulted in exception - port %d will not have SSL enabled", ServerConfig.getPort()), e);
      }
    }

    //create engine
    try {
      // Checked exceptions are wrapped in a RuntimeException so a failure to create the engine
      // stops startup instead of returning null.
      return serverEngineFactory.createJettyHTTPServerEngine(ServerConfig.getHost(), ServerConfig.getPort(),
        ServerConfig.getProtocol());
    } catch (GeneralSecurityException | IOException e) {
      throw new RuntimeException(String.format("Creatng Jetty server at %s://%s:%s resulted in exception", ServerConfig.getProtocol(), ServerConfig.getHost(), ServerConfig.getPort()), e);
    }
  }

  /**
   * Addes hook for management endpoints do not call for dedicated camel applications
   * @param cxfBus
   * @param serverEngine
   * @param servletContext
   */
  public static void startServer(Bus cxfBus, JettyHTTPServerEngine serverEngine, ServletContextHandler servletContext) {
    // Wraps the CXF bus and the management servlet context into one handler for the management
    // context path; servlets added to servletContext by the addMgmt methods are reached through
    // it.
    JettyHTTPHandler jettyHttpHandler = new ManagementEndpointsHTTPHandler(cxfBus, servletContext,
      ServerConfig.getMgmtContextPath());

    try {
      // The management prefix must be a full URL with scheme, host and port; if it is malformed,
      // only the management endpoints are lost and the rest of the server keeps running.
      URL mgmtUrl = new URL(ServerConfig.getMgmtEndpointsPrefix());
      serverEngine.addServant(mgmtUrl, jettyHttpHandler);
      //jetty is managed and will be stopped with the server
      servletContext.setServer(serverEngine.getServer());
      // Registering the context as a managed bean ties its start and stop to the Jetty server's
      // lifecycle, so no separate start call is needed.
      serverEngine.getServer().addManaged(servletContext);
    } catch (MalformedURLException e) {
      LOG.error(String.format("Converting %s to URL resulted in exception - management endpoints will not be available",
        ServerConfig.getMgmtEndpointsPrefix()), e);
    }
  }

  /**
   * Add management endpoints to non camel apps
   * @param serverEngine
   * @param servletContext
   * @param includePrometheus
   */
  public static void addMgmtEndpoints(JettyHTTPServerEngine serverEngine,
                                      ServletContextHandler servletContext, boolean includePrometheus) {
    // Passes a null CamelContext, so the health, ready, info and shutdown servlets get null here
    // and are built without a Camel context.
    addMgmtServlets(null, serverEngine, servletContext, includePrometheus);
  }

  /**
   * Add management endpoints to camel apps
   * @param camelContext
   * @param serverEngine
   * @param servletContext
   * @param includePrometheus
   */
  public static void addMgmtEndpoints(CamelContext camelContext, JettyHTTPServerEngine serverEngine,
                                                 ServletContextHandler servletContext, boolean includePrometheus) {
    addMgmtServlets(camelContext, serverEngine, servletContext, includePrometheus);
  }

  protected static void addMgmtServlets(CamelContext camelContext, JettyHTTPServerEngine serverEngine,
                                        ServletContextHandler servletContext, boolean includePrometheus) {
    // Management endpoints are protected by default; this flag affects prometheus, health, ready
    // and info only.
    boolean addAuth = AppConfig.getBoolean("management.endpoints.secured", true);

    // Entries are handled in the order ServerConfig lists them; a name that matches no branch, or
    // "prometheus" when includePrometheus is false, is skipped without a warning.
    for (String endpointToAdd: ServerConfig.getMgmtEndpointsToAdd()) {
      if ("jolokia".equals(endpointToAdd)) {
        // Jolokia ignores addAuth, because addJolokiaServlet always adds basic authentication.
        addJolokiaServlet(servletContext);
      } else if (includePrometheus && "prometheus".equals(endpointToAdd)) {
        addPrometheusServlet(servletContext, addAuth);
      } else if ("health".equals(endpointToAdd)) {
        // The single "health" entry registers two paths, /health for liveness and /ready for
        // readiness, both sharing the same auth flag.
        addServlet(servletContext, new LivenessServlet(camelContext), "health", addAuth);
        addServlet(servletContext, new ReadinessServlet(camelContext), "ready", addAuth);
      } else if ("info".equals(endpointToAdd)) {
        addServlet(servletContext, new InfoServlet(camelContext), "info", addAuth);
      } else if ("shutdown".equals(endpointToAdd)) {
        // Shutdown passes true directly, so it needs basic authentication even when
        // management.endpoints.secured is false.
        addServlet(servletContext, new ShutdownServlet(camelContext, serverEngine), "shutdown", true);
      }
    }
  }

  public static void addJolokiaServlet(ServletContextHandler servletContext) {
    // Registered by class, so Jetty creates the AgentServlet instance itself; the suffix is
    // relative to the management context path.
    ServletHolder jolokiaServlet = new ServletHolder("jolokia", AgentServlet.class);
    String suffix = "/jolokia/*";
    servletContext.addServlet(jolokiaServlet, suffix);
    addBasicAuthentication(servletContext, suffix);
  }

  public static void addPrometheusServlet(ServletContextHandler servletContext, boolean addAuth) {
    // The default registry is a JVM-wide static, so the Micrometer meters, the build info
    // collector and the JMX collector all end up in one registry and one scrape output.
    CollectorRegistry collectorRegistry = CollectorRegistry.defaultRegistry;

    //bind default metrics
    PrometheusMeterRegistry meterRegistry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT, collectorRegistry, Clock.SYSTEM);
    new UptimeMetrics().bindTo(meterRegistry);
    new ProcessorMetrics().bindTo(meterRegistry);
    new FileDescriptorMetrics().bindTo(meterRegistry);
    // Disk space is measured for the process working directory, not for a configured data path.
    new DiskSpaceMetrics(new File(".")).bindTo(meterRegistry);

    //JVM
    new JvmMemoryMetrics().bindTo(meterRegistry);
    new JvmThreadMetrics().bindTo(meterRegistry);
    new ClassLoaderMetrics().bindTo(meterRegistry);
    // The GC, heap pressure and Log4j2 binders are the ones kept in variables, because they
    // implement AutoCloseable in Micrometer and are handed to ServletResourceManager below.
    JvmGcMetrics jvmGcMetrics = new JvmGcMetrics();
    jvmGcMetrics.bindTo(meterRegistry);
    JvmHeapPressureMetrics jvmHeapPressureMetrics = new JvmHeapPressureMetrics();
    jvmHeapPressureMetrics.bindTo(meterRegistry);

    //Log4j2
    Log4j2Metrics log4j2Metrics = new Log4j2Metrics();
    log4j2Metrics.bindTo(meterRegistry);

    //Jetty
    new JettyConnectionMetrics(meterRegistry);
    new JettySslHandshakeMetrics(meterRegistry);

    //build
    new BuildInfoCollector().register(collectorRegistry);

    //JMX
    String sourceFileLocation = "config/jmx-prometheus.yaml";
    // The JMX exporter rules are read from the classpath; try-with-resources closes the stream
    // once the collector has parsed it.
    try (InputStream config = AppJetty.class.getClassLoader().getResourceAsStream(sourceFileLocation)) {
      // A missing file or any exception while building the collector is only logged, so the
      // endpoint still serves every metric except the JMX ones.
      if (config != null) {
        new JmxCollector(config).register(collectorRegistry);
      } else {
        LOG.error("Failed to load file " + sourceFileLocation + ", Prometheus JMX metrics collector will not be registered");
      }
    } catch (Exception e) {
      LOG.error("Failed to initialize Prometheus JMX metrics collector", e);
    }

    ServletResourceManager resourceManager = new ServletResourceManager(jvmGcMetrics, jvmHeapPressureMetrics, log4j2Metrics);
    // Added as an event listener of the management context, so it receives that context's
    // lifecycle events.
    servletContext.addEventListener(resourceManager);

    // The servlet exports meterRegistry's Prometheus registry, which is the default registry
    // passed in above, so JVM, system, Log4j2, build and JMX metrics all appear at /prometheus.
    ServletHolder prometheusServlet = new ServletHolder("prometheus", new MetricsServlet(meterRegistry.getPrometheusRegistry()));
    String suffix = "/prometheus";
    servletContext.addServlet(prometheusServlet, suffix);
    if (addAuth)
      addBasicAuthentication(servletContext, suffix);
  }

  public static void addServlet(ServletContextHandler servletContext, HttpServlet servlet, String mgmtEndpoint, boolean addAuth) {
    ServletHolder mgmtServlet = new ServletHolder(servlet);
    // For example, "info" becomes the path /info under the management context.
    String suffix = String.format("/%s", mgmtEndpoint);
    servletContext.addServlet(mgmtServlet, suffix);
    if (addAuth)
      addBasicAuthentication(servletContext, suffix);
  }

  public static void addJmxManagement(Bus cxfBus) {
    //JMX stuff for CXF it will turn on whether or not we want it
    InstrumentationManagerImpl im = new InstrumentationManagerImpl(cxfBus);
    im.setUsePlatformMBeanServer(true);
    im.getMBeanServer();
    im.setBus(cxfBus);
    im.setEnabled(true);
    im.init();
    CounterRepository cxfCounter = new CounterRepository();
    // The counter repository is tied to the same bus as the instrumentation manager.
    cxfCounter.setBus(cxfBus);
  }

  public static void addCrossOriginFilter(ServletContextHandler servletContext) {
    // Uses CrossOriginFilter's default settings on every path, for REQUEST dispatches only, so
    // forwards, includes and error dispatches skip it.
    FilterHolder holder = new FilterHolder(CrossOriginFilter.class);
    holder.setName("cross-origin");
    servletContext.addFilter(holder, "/*", EnumSet.of(DispatcherType.REQUEST));
  }

  /**
   * The first call installs a ConstraintSecurityHandler with realm, authenticator and user store;
   * later calls only add a path mapping. The credentials are read once, on the first call, so
   * generateUserNameAndPassword must run before it. A security handler of another type installed
   * earlier would fail the cast in the else branch.
   */
  public static void addBasicAuthentication(ServletContextHandler servletContext, String constraintPath) {
    //Roles, we add a authorized user (basic auth need a role)
    Constraint constraint = new Constraint();
    constraint.setName("BASIC");
    // The role here must match the role given to the user in the user store, or every login would
    // be refused.
    constraint.setRoles(new String[]{"user"});
    constraint.setAuthenticate(true);

    //Add authorized role and path to all our endpoints, requires authorization.
    if (servletContext.getSecurityHandler() == null) {
      ConstraintSecurityHandler security = new ConstraintSecurityHandler();
      ConstraintMapping mapping = new ConstraintMapping();
      mapping.setPathSpec(constraintPath);
      mapping.setConstraint(constraint);
      //add the constraint
      security.setConstraintMappings(Collections.singletonList(mapping));

      //TODO the realm name should be something meaningful
      BasicAuthenticator authenticator = new BasicAuthenticator();
      servletContext.setSecurityHandler(security);
      String realmName = "TalendRealm";
      // The login service name is set to the same string as the realm name, matching the two up.
      security.setRealmName(realmName);
      security.setAuthenticator(authenticator);

      //add userstore, hashlogin service
      UserStore userStore = new UserStore();
      // Exactly one user is created, with the role "user"; an empty password is replaced
      // beforehand by generateUserNameAndPassword when that method has run.
      userStore.addUser(cfg().getString("security.user.name"), new Password(
          cfg().getString("security.user.password")), new String[]{"user"});
      HashLoginService loginService = new HashLoginService();
      loginService.setName(realmName);
      loginService.setUserStore(userStore);

      security.setLoginService(loginService);
    } else {
      ConstraintMapping mapping = new ConstraintMapping();
      mapping.setPathSpec(constraintPath);
      mapping.setConstraint(constraint);
      ConstraintSecurityHandler security = (ConstraintSecurityHandler) servletContext.getSecurityHandler();
      // Mutates the handler's own mapping list, so the new path shares the realm, authenticator
      // and single user from the first call.
      security.getConstraintMappings().add(mapping);
    }
  }

  /**
   * Adds backwards compatible default auth val http headers
   *
   * @param constraintPath
   */
  public static void addLegacyOIDCViaFilter(ServletContextHandler servletContext, String constraintPath) {
    // The validation endpoint is read from configuration when the filter is built, so a later
    // change needs a new filter.
    OidcAccessTokenServletFilter filter = new OidcAccessTokenServletFilter(
        cfg().getString("validation.endpoint"));
    FilterHolder filterHolder = new FilterHolder(filter);
    servletContext.addFilter(filterHolder, constraintPath, EnumSet.of(DispatcherType.REQUEST));
  }

  public static void addJWTAuthorizationViaFilter(ServletContextHandler servletContext, String constraintPath) {
    // The JWT filter gets no configuration here; it applies to REQUEST dispatches on the given
    // path.
    JwtAccessTokenFilter filter = new JwtAccessTokenFilter();
    FilterHolder filterHolder = new FilterHolder(filter);
    servletContext.addFilter(filterHolder, constraintPath, EnumSet.of(DispatcherType.REQUEST));
  }

  public static JAASAuthenticationFilter getBasicAuthRSProvider() {
    //This is invoked by jax rs
    JAASAuthenticationFilter jaas = new JAASAuthenticationFilter();
    // The context name is passed to the configuration below, which ignores it.
    jaas.setContextName("jetty");
    Configuration jaasConfig = new Configuration() {

      @Override
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        // The name argument is ignored, so any context name resolves to one REQUIRED login module
        // with empty options, loaded by class name.
        return new AppConfigurationEntry[]{
          new AppConfigurationEntry("app.utils.security.server.basic.JaasBasicAuthLoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<>())};
      }
    };
    jaas.setLoginConfig(jaasConfig);
    return jaas;
  }

  public static OidcAccessTokenRSFilter getLegacyOIDCAuthRSProvider() {
    // Same validation.endpoint key as the servlet filter variant, but returned as a JAX-RS
    // provider for CXF to register.
    return new OidcAccessTokenRSFilter(cfg().getString("validation.endpoint"));
  }

  public static OAuthRequestFilter getJWTAuthorizationRSProvider(String aud) {
    OAuthRequestFilter oauthFilter = new OAuthRequestFilter();
    // Tokens are checked against the given audience, and signature checking is left to
    // DynamicKeyJwtAccessTokenValidator.
    oauthFilter.setAudience(aud);
    JwtAccessTokenValidator jwtTokenValidator = new DynamicKeyJwtAccessTokenValidator();
    oauthFilter.setTokenValidator(jwtTokenValidator);
    return oauthFilter;
  }

  /**
   * Add ssl (jetty only) we try to read it from the url we are very opinionated on how jetty is supposed to operate
   */
  public static void addSSLSupport(String url) {
    try {
      URIBuilder uriBuilder = new URIBuilder(url);
      if (HttpScheme.HTTPS.toString().equalsIgnoreCase(uriBuilder.getScheme())) { //We start with https
        // The argument true creates a default bus when none exists yet, so this can run before any
        // other CXF setup.
        Bus cxfBus = BusFactory.getDefaultBus(true);
        JettyHTTPServerEngineFactory serverEngineFactory = cxfBus.getExtension(JettyHTTPServerEngineFactory.class);
        TLSServerParameters params = getTLSConfig();
        // Registered by port only, with no host, unlike createServer(Bus), which registers host
        // and port.
        serverEngineFactory.setTLSServerParametersForPort(uriBuilder.getPort(), params);
      }
    } catch ( IOException | URISyntaxException e) {
      // IOException from loading the keystore also lands here and is logged under the URI message
      // without the stack trace.
      LOG.error("Failed to create URI " + url + ", SSL/TLS support won't be added and more errors may occur");
    } catch (GeneralSecurityException e) {
      LOG.error(String.format("Setting Jetty server SSL resulted in exception, %s will not have SSL enabled", url), e);
    }
  }

  protected static TLSServerParametersConfig getTLSConfig() throws IOException, GeneralSecurityException {
    TLSServerParametersType tlsServerParameters = new TLSServerParametersType();

    // The alias picks which key entry in the keystore is served as the server certificate.
    tlsServerParameters.setCertAlias(cfg().getString("server.ssl.key-store-alias"));

    //TODO need something more smarter
    ClientAuthentication cau = new ClientAuthentication();
    // Clients are neither asked for nor required to present a certificate, so this is one-way TLS.
    cau.setRequired(false);
    cau.setWant(false);
    tlsServerParameters.setClientAuthentication(cau);

    KeyManagersType kmt = new KeyManagersType();
    KeyStoreType kst = new KeyStoreType();
    // A relative path resolves against the working directory; for example "config/keystore.jks"
    // run from /opt/app becomes /opt/app/config/keystore.jks.
    kst.setFile(Paths.get(cfg().getString("server.ssl.key-store")).toAbsolutePath().toString());
    kst.setPassword(cfg().getString("server.ssl.key-store-password"));
    kst.setType(cfg().getString("server.ssl.key-store-type")); //only supports one keystore for now
    kmt.setKeyStore(kst);
    // The keystore password is reused as the private key password, so both must be the same in the
    // keystore file.
    kmt.setKeyPassword(cfg().getString("server.ssl.key-store-password"));
    tlsServerParameters.setKeyManagers(kmt);
    // The keystore is loaded when this config object is built, which is where the declared
    // IOException and GeneralSecurityException come from.
    return new TLSServerParametersConfig(tlsServerParameters);
  }

  public static void addSSLSupport(Server server) {
    if (AppConfig.getBoolean("security.require-ssl", false)) {
      HttpConfiguration https_config = new HttpConfiguration();
      https_config.setSecureScheme("https");
      // The secure port is the same as the listening port, so redirects to HTTPS point at this
      // connector.
      https_config.setSecurePort(ServerConfig.getPort());
      SecureRequestCustomizer src = new SecureRequestCustomizer();
      // The customizer marks requests as secure and adds TLS details to them, so servlets see the
      // https scheme.
      https_config.addCustomizer(src);
      // Configure SSL
      File keystoreFile = Paths.get(cfg().getString("server.ssl.key-store")).toFile();
      // Checked before Jetty is touched, so a missing keystore fails startup with the absolute
      // path it looked for.
      if (!keystoreFile.exists()) {
        throw new RuntimeException("Could not setup keystore {} file not found" + keystoreFile.getAbsolutePath());
      }
      SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
      sslContextFactory.setKeyStorePath(keystoreFile.getAbsolutePath());
      sslContextFactory.setKeyStorePassword(cfg().getString("server.ssl.key-store-password"));
      sslContextFactory.setKeyStoreType(cfg().getString("server.ssl.key-store-type"));
      sslContextFactory.setCertAlias(cfg().getString("server.ssl.key-store-alias"));
      try {
        // Starting the factory loads the keystore now, so a wrong password or alias fails here
        // rather than later, when the server starts.
        sslContextFactory.start();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }

      // Jetty SSL connector
      ServerConnector https = new ServerConnector(server,
        new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
        new HttpConnectionFactory(https_config));
      https.setPort(ServerConfig.getPort());
      https.setHost(ServerConfig.getHost());
      // Replaces every existing connector, including the plain HTTP one made by createServer, so
      // the server then listens on HTTPS only.
      server.setConnectors(new Connector[]{https});
    }
  }

  public static SSLContextParameters buildSSLContext() {
    CompositeConfiguration cfg = AppConfig.getInstance().getConfigs();
    // Returns null when SSL is not required, so callers must handle null before passing the result
    // to Camel.
    if (cfg.getBoolean("security.require-ssl", false)) {
      KeyStoreParameters keyStoreParameters = new KeyStoreParameters();
      // The "file:" prefix makes Camel read the keystore from the file system using an absolute
      // path instead of the classpath.
      keyStoreParameters.setResource("file:" + Paths.get(cfg.getString("server.ssl.key-store")).toAbsolutePath());
      keyStoreParameters.setPassword(cfg.getString("server.ssl.key-store-password"));

      KeyManagersParameters keyManagersParameters = new KeyManagersParameters();
      keyManagersParameters.setKeyStore(keyStoreParameters);
      // As in getTLSConfig, the keystore password doubles as the private key password.
      keyManagersParameters.setKeyPassword(cfg.getString("server.ssl.key-store-password"));

      SSLContextParameters sslContextParameters = new SSLContextParameters();
      sslContextParameters.setKeyManagers(keyManagersParameters);
      sslContextParameters.setCertAlias(cfg.getString("server.ssl.key-store-alias"));

      return sslContextParameters;
    }
    return null;
  }

  public static void generateUserNameAndPassword() {
    String currentUser = AppConfig.getString("security.user.name");
    boolean doReload = false;
    // isEmpty treats null and "" the same, so a configured but blank username is replaced by
    // "user".
    if (StringUtils.isEmpty(currentUser)) {
      currentUser = "user";
      System.setProperty("security.user.name", currentUser);
      doReload = true;
      LOG.warn("username is not available, generating");
    }
    String currentPassword = AppConfig.getString("security.user.password");
    if (StringUtils.isEmpty(currentPassword)) {
      // A random UUID is used, so the password changes on every start unless it is configured.
      currentPassword = UUID.randomUUID().toString();
      System.setProperty("security.user.password", currentPassword);
      doReload = true;
      LOG.warn("password is not available, generating");
      // The generated credentials are written to the log at warn level so a developer can log in.
      LOG.warn(String.format("%n%nUsing generated security credentials %n" +
        "username: %s %n" +
        "password: %s%n%n" +
        "This generated password is for development use only. %n" +
        "Your security configuration must be updated before running your application in production.%n", currentUser, currentPassword));
    }
    if (doReload) {
      // Reloads once at most, and only when a value was set, so AppConfig can pick up the new
      // system properties before addBasicAuthentication reads them.
      AppConfig.reload();
    }
  }

  public static void parseCmdLineAndPrintBanner(String[] args) {
    Options options = new Options();

    // help
    Option help = Option.builder("h").longOpt("help").desc("print this message").build();

    // override context parameters
    Option contextParam = Option.builder().longOpt("context_param").
            desc("To override a context parameter or a property --context_param  key=value").
            numberOfArgs(2).
            valueSeparator('=').build();

    // set context name
    Option context = Option.builder().longOpt("context").desc("To set the context name ").hasArg().build();

    // set statistic port
    Option stat = Option.builder().longOpt("stat_port").desc("To set statistic port number ").hasArg().build();

    // force pid
    Option pid = Option.builder().longOpt("pid").desc("To force pid of the job ").hasArg().build();

    // Comma-separated values are split into separate entries; for example "--config_location
    // a.yml,b.yml" gives two locations.
    Option configLoc = Option.builder().longOpt("config_location").
            desc("To set the configuration files to read, separated by ,").
            hasArgs().valueSeparator(',').build();

    // additional location of configuration files
    Option configAdditionalLocLegacy = Option.builder().longOpt(SPRING_CONFIG_ADDITIONAL_LOCATION).
            desc("Alias for config_additional_location. To set the " +
                    "additional configuration files to read, separated by ,").
            hasArgs().valueSeparator(',').build();
    // When both additional-location options are given, each list is added and each is stored under
    // its own system property.
    Option configAdditionalLoc = Option.builder().longOpt(CONFIG_ADDITIONAL_LOCATION).
            desc("To set the " +
                    "additional configuration files to read, separated by ,").
            hasArgs().valueSeparator(',').build();

    // Server port
    Option serverPortLegacy = Option.builder().longOpt("server.port").
            desc("Alias for server_port. he port on which the server will listen").
            hasArgs().build();
    // hasArgs allows several values, but only the first one, returned by getOptionValue, is used.
    Option serverPort = Option.builder().longOpt("server_port").
            desc("The port on which the server will listen").
            hasArgs().build();

    // Logging config
    Option loggingConfigLegacy = Option.builder().longOpt("logging.config").
            desc("Alias for logging_config. Location of the logging configuration file").
            hasArgs().build();
    Option loggingConfig = Option.builder().longOpt("logging_config").
            desc("Location of the logging configuration file").
            hasArgs().build();

    // Banner
    Option banner = Option.builder().longOpt("banner").desc("To set the location of the banner file").hasArg().build();

    // add to options
    options.addOption(help).
            addOption(contextParam).
            addOption(context).
            addOption(stat).
            addOption(pid).
            addOption(configLoc).
            addOption(configAdditionalLoc).
            addOption(configAdditionalLocLegacy).
            addOption(serverPortLegacy).
            addOption(serverPort).
            addOption(loggingConfigLegacy).
            addOption(loggingConfig).
            addOption(banner);

    CommandLineParser parser = new DefaultParser();
    HelpFormatter helper = new HelpFormatter();
    try {
      // Options set by this call are applied as system properties or AppConfig entries, then one
      // reload and the banner follow at the end.
      CommandLine cmd = parser.parse(options, args);
      if (cmd.hasOption(help)) {
        helper.printHelp("Usage:", options);
        // Help prints usage and then throws, so startup stops without going on to reload
        // configuration.
        throw new RuntimeException("Exit");
      }
      if (cmd.hasOption(configLoc)) {
        String[] configFiles = cmd.getOptionValues(configLoc);
        // Replaces the configuration file list, while the additional-location options below add to
        // it.
        AppConfig.setConfigFileLocation(configFiles);
      }
      if (cmd.hasOption(configAdditionalLoc)) {
        String[] configFiles = cmd.getOptionValues(configAdditionalLoc);
        AppConfig.addConfigFileLocation(configFiles);
        System.setProperty(CONFIG_ADDITIONAL_LOCATION, String.join(",", configFiles));
      }
      if (cmd.hasOption(configAdditionalLocLegacy)) {
        String[] configFiles = cmd.getOptionValues(configAdditionalLocLegacy);
        AppConfig.addConfigFileLocation(configFiles);
        System.setProperty(SPRING_CONFIG_ADDITIONAL_LOCATION, String.join(",", configFiles));
      }
      if (cmd.hasOption(serverPortLegacy)) {
        System.setProperty("server.port", cmd.getOptionValue(serverPortLegacy));
      }
      if (cmd.hasOption(serverPort)) {
        // Applied after the legacy option, so when both are given "server_port" wins; the same
        // holds for logging_config.
        System.setProperty("server.port", cmd.getOptionValue(serverPort));
      }
      if (cmd.hasOption(loggingConfigLegacy)) {
        System.setProperty("logging.config", cmd.getOptionValue(loggingConfigLegacy));
      }
      if (cmd.hasOption(loggingConfig)) {
        System.setProperty("logging.config", cmd.getOptionValue(loggingConfig));
      }
      if (cmd.hasOption(context)) {
        System.setProperty("context", cmd.getOptionValue(context));
      }
      if (cmd.hasOption(contextParam)) {
        String[] contextParams = cmd.getOptionValues(contextParam);
        // Values alternate key then value; for example "--context_param db.host=localhost" yields
        // ["db.host","localhost"], and the loop adds the pair at i=0; repeated options append
        // further pairs.
        for (int i = 0; i < contextParams.length; i += 2) {
          AppConfig.addContextParamProperty(contextParams[i], contextParams[i + 1]);
        }
      }
      if (cmd.hasOption(banner)) {
        System.setProperty("banner.location", cmd.getOptionValue(banner));
      }
      if (cmd.hasOption(pid)) {
        System.setProperty("pid", cmd.getOptionValue(pid));
      }
      if (cmd.hasOption(stat)) {
        System.setProperty("stat_port", cmd.getOptionValue(stat));
      }

      // if any of the parsed values changed then we need to re-load the configuration
      AppConfig.reload();
      printBanner();

    } catch (ParseException e) {
      helper.printHelp("Usage:", options);
      // A parse error prints usage and then rethrows, stopping startup the same way as --help.
      throw new RuntimeException(e);
    }
  }

  private static void printBanner() {
    // Falls back to config/banner.txt when banner.location is missing or empty.
    String bannerFileLocation = AppConfig.getNonEmptyString("banner.location", "config/banner.txt");
    try (InputStream resourceAsStream = AppConfig.getFileInputStream(bannerFileLocation)) {
      if (resourceAsStream != null) {
        // The \A delimiter matches only at the start of input, so the whole stream is read as one
        // token; an empty file prints nothing.
        try (Scanner scanner = new Scanner(resourceAsStream).useDelimiter("\\A")) {
          if (scanner.hasNext()) {
            System.out.println(scanner.next());
          }
        }
      } else {
        // A missing banner file is only logged and does not stop startup.
        LOG.error("Failed to load banner file " + bannerFileLocation);
      }
    } catch (IOException e) {
      LOG.error("Error while reading banner file {}", e.getMessage());
    }
  }
}
