/*
 * Holds a key and a value string, both set once in the constructor. Equality requires both to
 * match, and toString shows only the key.
 */
package com.ixdaria.encryptedio;

public class StringPair
{
  private String key;

  private String value;

  public StringPair(String key, String value)
  {
    this.key = key;

    this.value = value;
  }

  public String getKey()
  {
    return key;
  }

  public String getValue()
  {
    return value;
  }

  public boolean equals(Object obj)
  {
    boolean retVal = false;

    if (obj == null)
    {
      return retVal;
    }

    if (!(obj instanceof StringPair))
    {
      return retVal;
    }

    StringPair _nObj = (StringPair) obj;

    retVal = getKey().equals(_nObj.getKey())
      && getValue().equals(_nObj.getValue());

    return retVal;
  }

  public int hashCode()
  {
    // Combines both hashes, treating null as 0. For example, key "a" with a null value gives 31 *
    // 97 + 0 = 3007.
    return 31 * (key == null ? 0 : key.hashCode()) + (value == null ? 0 : value.hashCode());
  }

  public String toString()
  {
    return key;
  }
}
