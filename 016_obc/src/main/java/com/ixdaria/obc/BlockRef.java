/*
 * Holds a position, a sequence number and the DeltaUnit they refer to.
 */
package com.ixdaria.obc;

class BlockRef
{
 private long position;
 private long sequence;
 private DeltaUnit unit;

 public BlockRef(long position, long sequence, DeltaUnit unit)
 {
  this.position = position;
  this.sequence = sequence;
  this.unit = unit;
 }

 public final long getPosition()
 {
  return position;
 }

 public final long getSequence()
 {
  return sequence;
 }

 public final DeltaUnit getUnit()
 {
  return unit;
 }

 /**
  * Equality uses only position and sequence, so two refs that differ only in unit are equal.
  */
 public final boolean equals(Object obj)
 {
  if (obj instanceof BlockRef)
  {
   BlockRef other = (BlockRef)obj;
   return position == other.position && sequence == other.sequence;
  }

  return false;
 }

 /**
  * Formats as "position,sequence", for example position 12 and sequence 3 give "12,3".
  */
 public final String toString()
 {
  return (new StringBuffer()).append(position).append(",").append(sequence).toString();
 }
}
