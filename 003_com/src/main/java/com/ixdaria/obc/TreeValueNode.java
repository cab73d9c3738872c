/*
 * Stores one database row as a block in a block file, together with the offsets of the previous
 * and next blocks that share its key. Encoded and decoded data are laid out the same way: an
 * 8-byte previous offset, an 8-byte next offset, then the row's bytes. getSize reports the same 16
 * bytes plus the row's size, and the block type is always 3.
 */
package com.ixdaria.obc;

import java.text.MessageFormat;

class TreeValueNode extends Block
{
  private Row data; // One database data row.
  private long sameKeyPrevOffset;
  private long sameKeyNextOffset;
  private ByteKey parentNode;
  
  public TreeValueNode(BlockOwner owner)
  {
    this(owner, -1, -1, null, null);
  }
  
  public TreeValueNode(BlockOwner owner, 
    long blockStart, 
    long nextBlockOffset, 
    InternalKeyNode parent, 
    ByteKey parentNode)
  {
    super(owner, 
      blockStart, 
      nextBlockOffset, 
      blockStart, 
      blockStart, 
      parent);

    // Each node gets its own clone of the owner's row template, so decoding into it never changes
    // the template or other nodes; the first and last block offsets both start at blockStart.
    data = (Row) owner.getRowTemplate().clone();
    this.parentNode = parentNode;
    // -1 marks that there is no neighbouring block with the same key.
    this.sameKeyPrevOffset = -1;
    this.sameKeyNextOffset = -1;
    
  }
  
  protected final void decode() throws BackupException
  {
	  
	  final byte bytes[] = getBlockData();
	  int offset = 0;
	  
	  // Reads the fields in the same order and with the same flag that encode writes them: bytes 0
	  // to 7, then 8 to 15, then the row in everything after byte 16.
	  sameKeyPrevOffset = SizeFormatter2.readLongOrdered(bytes, offset, true);
	  offset += 8;
	  sameKeyNextOffset = SizeFormatter2.readLongOrdered(bytes, offset, true);
	  offset += 8;
	  data.decode(bytes, offset, bytes.length-offset);
	  
  }
  
  public final byte getType()
  {
	  return 3;	  
  }
  
  public final int encode(byte[] buffer, 
    int offset, 
    int nRemaining) throws BackupException
	{
		offset = SizeFormatter2.writeLong(sameKeyPrevOffset, buffer, offset, true);
		offset = SizeFormatter2.writeLong(sameKeyNextOffset, buffer, offset, true);
	    // Starting from offset 0, the row begins at byte 16 and is given nRemaining - 16 bytes;
	    // the returned offset is the end of what was written.
	    offset = data.encode(buffer, offset, nRemaining - offset);
	    return offset;
	  }


  public final int getSize() throws BackupException
  {
	  return 
      16 // The two offsets 
	    + data.finish(); // The actual data row 
  }

  public final void setData(Row data)
  {
	    this.data = data;
	  }

  public final Row getData()
  {
	  return data;
	  }

  public final void setParentNode(ByteKey parentNode)
  {
	    this.parentNode = parentNode;
	  }
	  
  public final ByteKey getParentNode()
  {
	    return parentNode;
	  }

  public final long getSameKeyNextOffset()
  {
	    return sameKeyNextOffset;
	  }

  public final void setSameKeyNextOffset(long offset)
  {
  	sameKeyNextOffset = offset;
  }

  public final void setSameKeyPrevOffset(long offset)
  {
	    sameKeyPrevOffset = offset;
	  }

  public final String toString()
  {
  	// In MessageFormat a doubled single quote prints one literal quote around each value.
  	final String s = "[TreeValueNode.toString]@{0} lBlockStart=''0x{1}'' lNextBlockOffset=''0x{2}'' lFirstBlockOffset=''0x{3}'' lLastBlockOffset=''0x{4}'' ibptval=''{5}'' lSameKeyPrevOffset=''0x{6}'' lSameKeyNextOffset=''0x{7}''";
  	return MessageFormat.format(s, new String[] {
  		Integer.toHexString(this.hashCode()),
  		Long.toHexString(getBlockStart()),
  		Long.toHexString(getNextBlockOffset()),
  		Long.toHexString(getFirstBlockOffset()),
  		Long.toHexString(getLastBlockOffset()),
  		data.toString(),
  		Long.toHexString(sameKeyPrevOffset),
  		Long.toHexString(sameKeyNextOffset)
    });
  	  }

}
