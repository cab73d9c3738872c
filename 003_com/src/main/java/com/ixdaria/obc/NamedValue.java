/*
 * Name and description pair that displays and sorts by its description and offers linear lookups
 * by name or description in arrays.
 */
package com.ixdaria.obc;

public class NamedValue
  implements Comparable
{
  /**
   * Both fields start as empty strings rather than null when the no-argument constructor is used.
   */
  String name = "";
  String description = "";
  
  public NamedValue() {}
  
  public NamedValue(String name, String description)
  {
    this.name = name;
    this.description = description;
  }
  
  public NamedValue(String text)
  {
    // Uses the same text for both the name and the description.
    this(text, text);
  }
  
  public final String getName()
  {
    return this.name;
  }
  
  public final void setName(String name)
  {
    this.name = name;
  }
  
  public final String getDescription()
  {
    return this.description;
  }
  
  public final void setDescription(String description)
  {
    this.description = description;
  }
  
  /**
   * Returns the index of the first exact name match, or -1 if there is none or if either argument
   * is null; a null array element throws a NullPointerException.
   */
  public static final int indexOfName(NamedValue[] values, String name)
  {
    if ((values == null) || (name == null)) {
      return -1;
    }
    for (int i = 0; i < values.length; i++) {
      if (name.equals(values[i].getName())) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Same as indexOfName, but compares names without regard to case.
   */
  public static final int indexOfNameIgnoreCase(NamedValue[] values, String name)
  {
    if ((values == null) || (name == null)) {
      return -1;
    }
    for (int i = 0; i < values.length; i++) {
      if (name.equalsIgnoreCase(values[i].getName())) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Returns the index of the first exact description match under the same null rules.
   */
  public static final int indexOfDescription(NamedValue[] values, String description)
  {
    if ((values == null) || (description == null)) {
      return -1;
    }
    for (int i = 0; i < values.length; i++) {
      if (description.equals(values[i].getDescription())) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Compares this description with other.toString(), which for another NamedValue is its
   * description; for example, "Alpha" sorts before "Beta".
   */
  public final int compareTo(Object other)
  {
    return this.description.compareTo(other.toString());
  }
  
  public final String toString()
  {
    return getDescription();
  }
}
