package com.mt.jpos;

/** class: MettlerScaleDataAnswer.java
 *
 * The answer of a weight command, written by the protocol layers
 */
public class MettlerScaleDataAnswer {
	/** the weight in the unit of measureUnit (MettlerScaleConst POUND_1_8 .. OZ)
	 */
	public long weightValue;
	public int measureUnit;
	/** prices in whole units, as the scale reports them
	 */
	public long salesPrice;
	public long unitPrice;

	public long getWeightValue() {
		return weightValue;
	}

	public int getMeasureUnit() {
		return measureUnit;
	}

	public long getSalesPrice() {
		return salesPrice;
	}
}
