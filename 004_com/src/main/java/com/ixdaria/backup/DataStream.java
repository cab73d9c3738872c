/*
 * Cloneable stream contract that reads, writes and finishes byte ranges, returning int counts, and
 * carries a RowId handler and a ByteSequence state that callers get and set.
 */
package com.ixdaria.backup;

public interface DataStream
   extends Cloneable
{
   public int read(byte dest[], int destOffset, int destLength);
   public int write(byte source[], int srcOffset, int srcLength) throws BlockFileException;
   public int finish() throws BlockFileException;

   public RowId getHandler();

   public void setHandler(RowId handler);

   public ByteSequence getState();

   public void setState(ByteSequence state);
   public Object clone();
}
