/*
 * Converts float weights between grams and pounds or ounces by multiplying or dividing by a fixed
 * grams-per-unit factor; ounces convert only toward grams.
 */
package com.mt.jpos.utils;

/**
 * Converts weights between grams, pounds and ounces.
 */
public class WeightConvert {
  private static final float GRAMS_PER_POUND = 453.59237F;
  private static final float GRAMS_PER_OUNCE = 28.349523F;

  public static float fromGramsToPounds(float grams) {
    return grams / GRAMS_PER_POUND;
  }

  public static float fromPoundsToGrams(float pounds) {
    return pounds * GRAMS_PER_POUND;
  }

  public static float fromOuncesToGrams(float ounces) {
    return ounces * GRAMS_PER_OUNCE;
  }

  private WeightConvert() {}
}
