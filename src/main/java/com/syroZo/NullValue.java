package com.syroZo;

/**
 * The one marker that Record and Value keep for SQL NULL.
 */
public class NullValue {

  private static final NullValue nullValue = new NullValue();

  private NullValue() {
  }

  public static NullValue getNullValue() {
    return nullValue;
  }

  public String toString() {
    return "NULL";
  }
}
