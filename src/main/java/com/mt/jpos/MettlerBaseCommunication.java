package com.mt.jpos;

import com.mt.jpos.utils.Tracer;

import java.io.IOException;

/** class: MettlerBaseCommunication.java
 *
 */
public interface MettlerBaseCommunication  {
	/** method: openConnection, it creates a connection with the specified parameters
	 *
	 * @param name , name of the caller
	 * @param timeout , communication timeout
	 * @param link , link with the callback for processing the non resolved events
	 */
	public int openConnection(String name, int timeout,BaseCommunicationEventCallback link);

	/** method: closeConnection, it will close the connection with the scale
	 */
	public int closeConnection();

	/** method: refreshConnection, refresh the communication with the scale
	 */
	public int refreshConnection();

	/** get the data from the scale
	 */
	public byte[] readContent() throws IOException;

	/** write the data to the scale
	 */
	public int writeContent(byte[] pcContent) throws IOException;

	/** set the communication params
	 *
	 * @param mettlerScaleParam , configuration parameters for the communication
	 */
	public int setConnectionParameters(MettlerScaleParams mettlerScaleParam);
	
	/** Sets tracer instance with the required parameters	 
	 */
	public void setTracer(Tracer tracer);
	
	/** Reconnect after disconnection	 
	 */
	public int reconnect();
}
