/*
 * Shared constants for the scale connectors and protocol code: integer result codes, scale status
 * codes, protocol control characters, digit and range limits, timeout values and configuration key
 * names. Classes get them by implementing the interface, so MettlerBasePipeIO, MettlerBaseSerialIO
 * and ScaleMessageFormatter use the names unqualified. Values within each code group stay distinct
 * because callers compare returned codes against them.
 */
package com.mt.jpos;

/** class: MettlerScaleConst.java
 *
 * keeps all the common constants
 *
 */
public interface MettlerScaleConst {

	/** error returns
	 */
	public static final int ERR_GENERIC                 = -5;
	/**
	 * SUCCESS alone is zero. refreshConnection reopens only when closeConnection returned SUCCESS,
	 * so a link that is already closed hands ERR_CONN_CLOSED straight back.
	 */
	public static final int ERR_INVALID_PARAMETER       = -4;
	public static final int ERR_INVALID_PORT            = -3;
	public static final int ERR_PORT_IN_USE             = -2;
	/**
	 * openConnection returns this only when the same owner name opens again; a different name
	 * closes the link and reopens it.
	 */
	public static final int ERR_CONN_ALREADY_OPEN       = -1;
	public static final int SUCCESS                     =  0;
	/**
	 * closeConnection returns this when nothing is open, and writeContent returns it on a closed
	 * link; readContent returns null in that case instead.
	 */
	public static final int ERR_CONN_CLOSED             =  1;
	public static final int ERR_UNSUPORTED_PARAM        =  2;
	/**
	 * writeContent returns this while setCommunicationState(false) is in effect, and both
	 * connectors then discard incoming bytes instead of firing the callback.
	 */
	public static final int ERR_CONN_DISABLED           =  3;
	/**
	 * Only the pipe connector returns this, when opening either pipe file raises
	 * FileNotFoundException.
	 */
	public static final int ERR_INVALID_FILE            =  4;

	/**    check sum
	 */
	public final static short CHECK_SUM         = (short) 0x4711; /***  see the scale protocol  **/
	public final static short CORRECT_VAL       = (short)0xF336;

	/** public constants
	 */
	public static final int   SCALE_ERROR                 	= 10000;
	/**
	 * The scale status codes start at SCALE_ERROR (10000) and go upward, clear of the result codes
	 * (-5 to 4) and the device service codes (1001, 1002), so one int can carry any of them
	 * without a clash.
	 */
	public static final int   SCALE_DISABLE 		       	= 10001;
	public static final int   SCALE_XMIT                  	= 10002;
	public static final int   SCALE_NODATA                	= 10003;
	public static final int   SCALE_RESPONSE_ERROR        	= 10004;
	public static final int   SCALE_NO_ACK                	= 10005;
	public static final int   SCALE_OVER_WEIGHT           	= 10006;
	public static final int   SCALE_REMOVE_WEIGHT         	= 10007;
	public static final int   SCALE_BAD_CHECKSUM          	= 10008;
	public static final int   SCALE_IN_MOTION             	= 10009;
	public static final int   SCALE_WEIGHT_LOW           	= 10010;
	public static final int   SCALE_PROTOCOL_ERROR       	= 10011;
    public static final int   SCALE_INVALID_UNITPRICE    	= 10012;
	public static final int   SCALE_ILLEGAL_PARAM        	= 10013;
	public static final int   SCALE_INVALID_TARE         	= 10014;
	public static final int   SCALE_INVALID_TEXT         	= 10015;
	public static final int   SCALE_PRICE_HIGH             	= 10016;
    public static final int   SCALE_INVALID_WEIGHT		 	= 10017;
    public static final int   SCALE_ERROR_LOAD_CELL		 	= 10018;
    public static final int   SCALE_MEASUREMENT_NOT_FINISHED= 10019;
    public static final int   SCALE_LESS_ZERO 				= 10020;
    public static final int   SCALE_NOT_CENTER_ZERO 		= 10021;
    public static final int   SCALE_OUTSIDE_ZERO_RANGE      = 10022;
    public static final int   SCALE_NET_WEIGHT_PRESENT      = 10023;
    public static final int   SCALE_ZERO_WEIGHT             = 10024;

	/** scale message characters
	 */
	public static final char STX = 0x02;
	/**
	 * ScaleMessageFormatter prints these control characters by name, so a character added here
	 * shows up as a raw char unless it is also added to that switch.
	 */
	public static final char ETX = 0x03;
	public static final char EOT = 0x04;
	public static final char ENQ = 0x05;
	public static final char ACK = 0x06;
	public static final char NAK = 0x15;
	public static final char ESC = 0x1B;
	public static final char CR  = 0x0D;

	/** scale status constants - Protocol 8217
	 */
	public static final char PROTOCOL8217_STATUS_ALL_OK      = 64;     //'@'


	/** wild-card commands to init the protocol
	 */
	public static final int CMD_WEIGHT    = 1;
	public static final int CMD_CHECKSUM  = 2;
	public static final int CMD_GETSTATUS = 3;

	/**
	 */
	public static final int PRICEDIGITS                = 6;
	public static final int TAREDIGITS                 = 4;
	public static final int PROTOCOL8217_TAREDIGITS    = 5;
	/**
	 * 9999 is the largest value that fits in TAREDIGITS (4) digits; PROTOCOL8217_TAREDIGITS allows
	 * one digit more.
	 */
	public static final int MAX_TARE_WEIGHT            = 9999;

	/**
	 */
	public static final long MAX_UNIT_PRICE 			  = 99999999L; /*check for 8 digits*/
	public static final int MAX_COUNTER_REPEAT_CMD	  = 2;

	/** unit of measure constants
	 */
	public static final int POUND_1_8                    = 0;
	public static final int POUND_1_10                   = 1;
	public static final int POUND_1_500                  = 2;
	public static final int KG                           = 3;
	public static final int POUND                        = 4;
	public static final int OZ                           = 5;

	/**
	 */
	public static final int DEFAULT_TIME_OUT               = 2000;
	/**
	 * The values keep MIN_TIME_OUT < DEFAULT_TIME_OUT < MAX_TIME_OUT (1500 < 2000 < 10000) and
	 * MIN_SLEEP < MAX_SLEEP (350 < 500).
	 */
	public static final int MIN_TIME_OUT                   = 1500;
	public static final int MAX_TIME_OUT                   = 10000;
	public static final int MAX_SLEEP                      = 500;
	public static final int MIN_SLEEP                      = 350;

	/**
	 */
	public static final String PHYSICAL_DEVICE_NAME        = "physicalDeviceName";
	public static final String PHYSICAL_DEVICE_DESCRIPTION = "physicalDeviceDescription";
	public static final String METRIC_UNIT                 = "metricUnit";
	public static final String TRACING                     = "tracing";
	public static final String TRACING_OUTPUT_FILE         = "tracingOutputFile";
	public static final String TRACING_LEVEL               = "tracingLevel";
	public static final String PORT                        = "port";
	public static final String BAUDRATE                    = "baudrate";
	public static final String STOPBITS                    = "stopbits";
	public static final String DATABITS                    = "databits";
	public static final String PARITY                      = "parity";
	public static final String MAXWEIGHT                   = "maximumWeight";
	public static final String DEVICE_SERVICE_CRC32        = "deviceServiceChecksum";
	/**
	 * MettlerBaseSerialIO treats MettlerScaleParams.refreshInterval as minutes and multiplies it
	 * by 60 * 1000. A value of 2 makes writeContent close and reopen the port before a write once
	 * 120000 ms have passed since the last refresh or open; 0 turns this off.
	 */
	public static final String REFRESH_SERIAL_CONNECTION   = "refreshSerialConnection";

	/**
	 * These differ from the defaults MettlerBaseSerialIO sets in its constructor (8 data bits,
	 * PARITY_NONE, flow control mode 3), and DEFAULT_FLOWCONTROL has to pass the flow-control
	 * bit-mask check in setConnectionParameters.
	 */
	public static final int DEFAULT_BAUDRATE  = 9600;
	public static final int DEFAULT_DATABITS  = 7;
	public static final int DEFAULT_PARITY    = 1;
	public static final int DEFAULT_STOPBITS  = 1;
	public static final int DEFAULT_FLOWCONTROL  = 12;

	/** Error codes regarding the device service
	 */
	public static final int DS_INVALID_CHECKSUM = 1001;  /*the device service is different from the one's read*/
	public static final int DS_MISSING_DECLARED_CHECKSUM = 1002;  /*checksum is missing from the ConfigPars*/


	/**
	 * MettlerBaseCommunicationFactory accepts only the exact mode strings "COM" and "PIPE", case
	 * included. The pipe connector opens its input file for reading and its output file for
	 * writing.
	 */
	public static final String COMMUNICATION_TYPE 			= "communicationType";
	public static final String PIPE_INPUT_FILE 				= "pipeInputFile";
	public static final String PIPE_OUTPUT_FILE 			= "pipeOutputFile";
	public static final String SUPPORT_CUSTOM_ERROR_CODES   = "supportCustomErrorCodes";



}
