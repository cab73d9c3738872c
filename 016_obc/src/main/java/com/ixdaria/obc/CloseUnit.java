/*
 * A DeltaUnit of type 3 with zero length, written as the single byte 3 with no payload, so
 * readFrom has nothing to read.
 */
package com.ixdaria.obc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class CloseUnit extends DeltaUnit
{
 public final int getType()
 {
  return 3;
 }

 public final long getLength()
 {
  return 0L;
 }

 public final void writeTo(DataOutput in0) throws IOException
 {
  in0.writeByte(3);
 }

 protected final void readFrom(DataInput in0)
 {
 }

 public final String toString()
 {
  String s = "[DeltaUnit.Close]";
  return s;
 }
}
