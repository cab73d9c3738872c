/*
 * Holder for a type's value, label, numeric code and length, all set once in the constructor and
 * exposed only through getters.
 */
package com.ixdaria.obc;

public class TypeInfo
{
  private long length;
  private int code;
  private String label;
  private String value;
  /**
   * Public mutable static, initially "basic", shared by all instances.
   */
  public static String defaultType = "basic";

  /**
   * The argument order is value, label, code, length, which differs from the order the fields are
   * declared in.
   */
  public TypeInfo(String value, String label, int code, long length)
  {
    this.label = label;
    this.code = code;
    this.length = length;
    this.value = value;
  }

  public final String getLabel()
  {
    return this.label;
  }

  public final int getCode()
  {
    return this.code;
  }

  public final long getLength()
  {
    return this.length;
  }

  public final String getValue()
  {
    return this.value;
  }
}
