/*
 * Block that marks a free region. It reports type 0 and a fixed size equal to the marker's byte
 * count, and it writes the marker bytes when serialized.
 */
package com.ixdaria.obc;

import java.text.MessageFormat;

class FreeNode extends Block
{
  public static final byte[] FREE_NODE_MARKER = "FreeNode".getBytes();
  public static final int FREE_NODE_SIZE = FREE_NODE_MARKER.length;

  public FreeNode(BlockOwner blockOwner, long offset)
  {
    super(blockOwner, offset, -1L, offset, offset, null);
  }

  public final byte getType()
  {
    return 0;
  }

  public final int writeBytes(byte[] buffer, int pos, int length)
  {
    // Copies length bytes of the marker into buffer at pos and returns the position just past
    // them.
    System.arraycopy(FREE_NODE_MARKER, 0, buffer, pos, length);
    pos += length;

    return pos;
  }

  public final int getSize()
  {
    return FREE_NODE_SIZE;
  }

  protected final void clearContent()
  {
  }

  public final String toString()
  {
    String template = "[FreeNode.toString]@{0}";
    return MessageFormat.format(template, new String[] {Integer.toHexString(hashCode())});
  }

}
