package com.mt.jpos.utils;

/**
 * Facts about the machine the POS application runs on.
 */
public class Platform {
  /**
   * The folder the POS application runs in, where log4j2.xml and the data folder are kept.
   */
  public static String getApplicationInstallPath() {
    return System.getProperty("user.dir");
  }

  private Platform() {}
}
