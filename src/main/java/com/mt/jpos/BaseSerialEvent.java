package com.mt.jpos;

import java.util.EventObject;

/** class: BaseSerialEvent.java
 *
 * Event raised by the serial connection: 1 data available, 2 DSR changed
 */
public class BaseSerialEvent extends EventObject {
	private final int eventType;

	public BaseSerialEvent(Object source, int eventType) {
		super(source);
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}
}
