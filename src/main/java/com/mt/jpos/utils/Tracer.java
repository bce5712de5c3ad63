/*
 * Wraps a log4j2 logger behind enable and level switches. configLogger must run first: it sets the
 * log.file.name system property to the given file name, loads log4j2.xml if present and fetches
 * the logger. Output reaches the logger only while tracing is enabled, and debug also needs the
 * level at LEVEL_DEBUG or above.
 */
package com.mt.jpos.utils;

import java.io.File;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public class Tracer {
  public static final int LEVEL_INFO = 0;
  public static final int LEVEL_DEBUG = 1;
  public static final String LOGCONFIGBASEPATH = "";
  private int traceLevel = LEVEL_INFO;

  private boolean traceEnabled = false;
  private String fileName = null;

  private Logger logger = null;

  public Tracer(String fileName) {
    if (fileName == null || fileName.equals("")) {
      throw new IllegalArgumentException("invalid file name");
    }
    this.fileName = fileName;
  }

  public void setTraceLevel(int level) {
    this.traceLevel = level;
  }

  public void setTraceEnabled(boolean isTraceEnabled) {
    this.traceEnabled = isTraceEnabled;
  }

  public void configLogger() {
    File logXML = new File(LOGCONFIGBASEPATH + "log4j2.xml");
    if (logXML.exists() && !logXML.isDirectory()) {
      // Set before initialization so the configuration file can take the log file name from this
      // property.
      System.setProperty("log.file.name", fileName);
      Configurator.initialize(null, logXML.getAbsolutePath());
      Configurator.reconfigure();
    } else {
      System.out.println("Logger config file missing: " + logXML.getAbsolutePath());
    }
    // Fetched even when the config file is missing; log4j2 then uses its default configuration.
    this.logger = LogManager.getLogger(Tracer.class);
  }

  public synchronized void write(String tag, String text) {

    log("[I] " + tag, text);
  }

  public synchronized void info(String tag, String text) {

    log("[I] " + tag, text);
  }

  private synchronized void log(String tag, String text) {

    if (tag == null && text == null)
      return;

    // Nothing is logged before configLogger runs or while tracing is disabled.
    if (traceEnabled && Objects.nonNull(logger)) {
      logger.info("{} {}", tag, text);
    }
  }



  public synchronized void debug(String tag, String text) {
    if (tag == null && text == null)
      return;

    // With the default LEVEL_INFO, 0 is below LEVEL_DEBUG's 1, so debug messages are dropped until
    // setTraceLevel raises the level.
    if (traceLevel < LEVEL_DEBUG)
      return;

    log("[D] " + tag, text);
  }
}
