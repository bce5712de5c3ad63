package com.mt.jpos;

/** class: MettlerScaleInternalEvent.java
 *
 * An entry of the services' event queues: type 1 data, 2 error, 3 status; info is the payload
 */
public class MettlerScaleInternalEvent {
	private final int type;
	private final Object info;

	public MettlerScaleInternalEvent(int type, Object info) {
		this.type = type;
		this.info = info;
	}

	public int getType() {
		return type;
	}

	public Object getInfo() {
		return info;
	}
}
