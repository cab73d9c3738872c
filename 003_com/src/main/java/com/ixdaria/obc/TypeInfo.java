package com.ixdaria.obc;

public class TypeInfo
{
  private long length;
  private int code;
  private String label;
  private String value;
  public static String defaultType = "basic";

  public TypeInfo(String paramString1, String paramString2, int paramInt, long paramLong)
  {
    this.label = paramString2;
    this.code = paramInt;
    this.length = paramLong;
    this.value = paramString1;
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
