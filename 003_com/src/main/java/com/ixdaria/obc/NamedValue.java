package com.ixdaria.obc;

public class NamedValue
  implements Comparable
{
  /**
   * Both fields start empty, so getters, toString and compareTo see null only if a constructor or
   * setter passes one in.
   */
  String name = "";
  String description = "";
  
  public NamedValue() {}
  
  public NamedValue(String paramString1, String paramString2)
  {
    this.name = paramString1;
    this.description = paramString2;
  }
  
  /**
   * Uses the same string as both name and description.
   */
  public NamedValue(String paramString)
  {
    this(paramString, paramString);
  }
  
  public final String getName()
  {
    return this.name;
  }
  
  public final void setName(String paramString)
  {
    this.name = paramString;
  }
  
  public final String getDescription()
  {
    return this.description;
  }
  
  public final void setDescription(String paramString)
  {
    this.description = paramString;
  }
  
  /**
   * Returns the first index whose name equals the string exactly, or -1 for a null array, a null
   * string or no match.
   */
  public static final int indexOfName(NamedValue[] paramArrayOfNamedValue, String paramString)
  {
    if ((paramArrayOfNamedValue == null) || (paramString == null)) {
      return -1;
    }
    for (int i = 0; i < paramArrayOfNamedValue.length; i++) {
      if (paramString.equals(paramArrayOfNamedValue[i].getName())) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Same as indexOfName, but ignores case.
   */
  public static final int indexOfNameIgnoreCase(NamedValue[] paramArrayOfNamedValue, String paramString)
  {
    if ((paramArrayOfNamedValue == null) || (paramString == null)) {
      return -1;
    }
    for (int i = 0; i < paramArrayOfNamedValue.length; i++) {
      if (paramString.equalsIgnoreCase(paramArrayOfNamedValue[i].getName())) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Matches on description, the same text that toString and compareTo use.
   */
  public static final int indexOfDescription(NamedValue[] paramArrayOfNamedValue, String paramString)
  {
    if ((paramArrayOfNamedValue == null) || (paramString == null)) {
      return -1;
    }
    for (int i = 0; i < paramArrayOfNamedValue.length; i++) {
      if (paramString.equals(paramArrayOfNamedValue[i].getDescription())) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Orders by description against the other object's toString, so names play no part in sorting.
   */
  public final int compareTo(Object paramObject)
  {
    return this.description.compareTo(paramObject.toString());
  }
  
  public final String toString()
  {
    return getDescription();
  }
}
