/*
 * Holds string keys for scale statistics; ScaleStatistics looks up and reports the
 * good-weight-read-count key as a counter name, and the private constructor prevents
 * instantiation.
 */
package com.mt.jpos.statistics;

public class JPOSStatisticsConstant {
	
  public static final String VERSION = "version";

  public static final String CATEGORY = "category";

  public static final String VENDOR_NAME = "vendorName";

  public static final String MODEL_NAME = "modelName";

  public static final String SERIAL_NUMBER = "serialNumber";

  public static final String FIRMWARE_REVISION = "firmwareRevision";
  
  public static final String GOOD_WEIGHT_READ_COUNT = "GoodWeightReadCount";

  private JPOSStatisticsConstant() {}
}
