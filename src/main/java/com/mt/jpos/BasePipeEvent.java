package com.mt.jpos;

import java.util.EventObject;

/** class: BasePipeEvent.java
 *
 * Event raised by the pipe poller: 1 data available
 */
public class BasePipeEvent extends EventObject {
	private final int eventType;

	public BasePipeEvent(Object source, int eventType) {
		super(source);
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}
}
