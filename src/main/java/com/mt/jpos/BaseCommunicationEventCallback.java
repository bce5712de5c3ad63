package com.mt.jpos;

/** interface: BaseCommunicationEventCallback.java
 *
 * Implemented by the protocol layers; the communication classes call it when the scale sent data
 */
public interface BaseCommunicationEventCallback {
	/** method: fireBaseSerialEvent, an event of the serial connection
	 *
	 * @param event , the event; type 1 means new data is available
	 */
	public void fireBaseSerialEvent(BaseSerialEvent event);

	/** method: fireBasePipeEvent, an event of the pipe connection
	 *
	 * @param event , the event; type 1 means new data is available
	 */
	public void fireBasePipeEvent(BasePipeEvent event);
}
