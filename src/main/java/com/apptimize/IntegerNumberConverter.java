/*
 * Adapts Integer responses to Number and back; fromNumber goes through intValue, so a Double of
 * 2.9 becomes 2, and a null value throws NullPointerException.
 */
package com.apptimize;

/**
 * Converts Integer values to Number objects and vice versa.
 */
public class IntegerNumberConverter implements ResponseHandler<Number, Integer> {

  @Override
  public Number toNumber(Integer response) {
    return response;
  }

  @Override
  public Integer fromNumber(Number value) {
    return value.intValue();
  }

  @Override
  public Class<Number> getNumberType() {
    return Number.class;
  }

  @Override
  public Class<Integer> getIntegerType() {
    return Integer.class;
  }
}
