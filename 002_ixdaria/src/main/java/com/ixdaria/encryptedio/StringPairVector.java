/*
 * A Vector of StringPair entries, added from key and value strings by addPair.
 */
package com.ixdaria.encryptedio;

import java.util.Vector;

public class StringPairVector extends Vector
{
  /**
   * @param i int
   * @param j int
   */
  public StringPairVector(int i, int j)
  {
    super(i, j);
  }

  public void addPair(String key, String value)
  {
    addElement(new StringPair(key, value));
  }

  /**
   * Matches only StringPair arguments and compares both key and value, so a bare key string is
   * never found. The scan stops at the first match.
   */
  public boolean contains(Object obj)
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

    for (int i = 0; i < this.size(); i++)
    {
      StringPair _nObj = (StringPair) get(i);

      if (obj.equals(_nObj))
      {
        retVal = true;

        break;
      }
    }

    return retVal;
  }
}
