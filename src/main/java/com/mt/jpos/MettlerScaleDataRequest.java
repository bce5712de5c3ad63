package com.mt.jpos;

/** class: MettlerScaleDataRequest.java
 *
 * The data sent with a weight command: tare, item text and unit price (whole units)
 */
public class MettlerScaleDataRequest {
	private int tare = 0;
	private String itemText = "";
	private long unitPrice = 0;

	public int getTare() {
		return tare;
	}

	public void setTare(int tare) {
		this.tare = tare;
	}

	public String getItemText() {
		return itemText;
	}

	public void setItemText(String itemText) {
		this.itemText = itemText;
	}

	public long getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(long unitPrice) {
		this.unitPrice = unitPrice;
	}
}
