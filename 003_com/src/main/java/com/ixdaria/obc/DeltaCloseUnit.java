package com.ixdaria.obc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * <b>DeltaCloseUnit</b><br>
 */
public class DeltaCloseUnit extends DeltaUnit
{
  /**
   * Gets the unit type.
   */
  public final int getUnitType()
  {
    // Type 3 is the only byte written for this unit.
    return 3;
  }

  /**
   * Gets the length of the unit data in bytes.
   * @return always 0
   */
  public final long getUnitLength()
  {
    return 0;
  }

  /**
   * See DeltaUnit.
   */
  public final void writeUnit(DataOutput out)
    throws IOException
  {
    // A close unit has no payload, so readUnit reads nothing after the type byte.
    out.writeByte(getUnitType());
  }

  /**
   * See DeltaUnit.
   */
  protected final void readUnit(DataInput in)
  {
  }

  public final String toString()
  {
    String className = "[DeltaUnit.Close]";
    return className;
  }
}
