/*
 * Value object for a named IP address range stored as three strings: an id, a start address and an
 * end address. Equality, hash and clone all use those three fields, while the display text shows
 * only the two addresses.
 */
package com.ixdaria.obc;

public class IpRange
{

  private String id;
  private String startAddress;
  private String endAddress;

  public IpRange()
  {
    this("-1", "0.0.0.0", "255.255.255.255");
  }

  public IpRange(String id, String startAddress, String endAddress)
  {
    this.id = id;
    this.startAddress = startAddress;
    this.endAddress = endAddress;
  }

  public final String getId()
  {
    return id;
  }

  public final String getStartAddress()
  {
    return startAddress;
  }

  public final String getEndAddress()
  {
    return endAddress;
  }

  ////////////////////////////////////////////////////////////////////
  //                                                                //
  // base overrides                                                 //
  //                                                                //
  ////////////////////////////////////////////////////////////////////

  public final boolean equals(Object o)
  {
    IpRange other = null;
    if (o == null || !(o instanceof IpRange))
    {
      return false;
    }
    other = (IpRange) o;
    // Two ranges are equal only when id, start and end are all equal as strings, so the same
    // addresses under different ids are not equal.
    if (id.equals(other.getId()) && startAddress.equals(other.getStartAddress())
      && endAddress.equals(other.getEndAddress()))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public final int hashCode()
  {
    // Built from the same three fields as equals.
    return (id + " " + startAddress + " " + endAddress).hashCode();
  }

  public final String toString()
  {
    // The id is left out, so two ranges that are not equal can print the same.
    return startAddress + " - " + endAddress;
  }

  ////////////////////////////////////////////////////////////////////
  //                                                                //
  // clonable methods                                               //
  //                                                                //
  ////////////////////////////////////////////////////////////////////

  public final Object clone()
  {
    // The new instance shares the same immutable strings.
    return new IpRange(id, startAddress, endAddress);
  }

}
