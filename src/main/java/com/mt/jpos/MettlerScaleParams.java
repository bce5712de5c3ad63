package com.mt.jpos;

/** class: MettlerScaleParams.java
 *
 * The connection settings the services fill and the communication classes read
 *
 */
public class MettlerScaleParams {

	/** public data fields
	 */
	public String strCOMPort = null;
	public String strPipeInputFile = null;
	public String strPipeOutputFile = null;
	public int baudRate;
	public int dataBits;
	public int parity;
	public int stopBits;
	public int flowControlMode;
	/**
	 * In minutes; 0 turns off the periodic refresh of the serial connection.
	 */
	public long refreshInterval = 0;

	/** method: setComPort
	 */
	public void setComPort(String port) {
		strCOMPort = port;
	}

	/** method: setBaudrate
	 */
	public void setBaudrate(int baudrate) {
		baudRate = baudrate;
	}

	/** method: setDataBits
	 */
	public void setDataBits(int bits) {
		dataBits = bits;
	}

	/** method: setParity
	 */
	public void setParity(int value) {
		parity = value;
	}

	/** method: setStopBits
	 */
	public void setStopBits(int bits) {
		stopBits = bits;
	}

	/** method: setFlowControlMode
	 */
	public void setFlowControlMode(int mode) {
		flowControlMode = mode;
	}

	/** method: setRefreshInterval
	 */
	public void setRefreshInterval(long minutes) {
		refreshInterval = minutes;
	}
}
