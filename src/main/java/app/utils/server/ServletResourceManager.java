/*
 * Holds three Micrometer binders given to the constructor and, when the servlet container destroys
 * the context, closes each of them so their resources are released. The startup callback is not
 * overridden, so it does nothing here.
 */
package app.utils.server;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmHeapPressureMetrics;
import io.micrometer.core.instrument.binder.logging.Log4j2Metrics;

/**
 * Closes the metrics binders that hold resources when the servlet context is destroyed.
 */
public class ServletResourceManager implements ServletContextListener {
  private final JvmGcMetrics jvmGcMetrics;
  private final JvmHeapPressureMetrics jvmHeapPressureMetrics;
  private final Log4j2Metrics log4j2Metrics;

  public ServletResourceManager(JvmGcMetrics jvmGcMetrics, JvmHeapPressureMetrics jvmHeapPressureMetrics,
                                Log4j2Metrics log4j2Metrics) {
    this.jvmGcMetrics = jvmGcMetrics;
    this.jvmHeapPressureMetrics = jvmHeapPressureMetrics;
    this.log4j2Metrics = log4j2Metrics;
  }

  @Override
  public void contextDestroyed(ServletContextEvent sce) {
    // The binders are closed one after another, so if one close throws, the ones after it stay
    // open.
    jvmGcMetrics.close();
    jvmHeapPressureMetrics.close();
    log4j2Metrics.close();
  }
}
