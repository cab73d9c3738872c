/*
 * One node of a tree index stored as a block in a BlockFile. It holds sorted key-to-pointer
 * entries, a leaf flag and a right-sibling offset. readBytes writes these in the layout described
 * above it, getDataSize predicts the byte count, and onLoaded rebuilds the entries from stored
 * bytes in the same layout, so the three must change together. The capacity and split checks read
 * the tree order from the owning file's header.
 */
package com.ixdaria.backup;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;

class TreeKeyNode
  extends DataBlock
{
  private boolean leaf;
  /**
   * Offset of the next node at the same level; the short constructor sets it to -1.
   */
  private long rightSiblingOffset;
  private SortedList entries;
  /**
   * Cloned for every key read in onLoaded, so each entry gets its own key object.
   */
  private ByteSequence keyPrototype;
  
  public TreeKeyNode(BlockFile blockFile, TreeKeyNode parent)
  {
    // Creates a leaf that has no block position yet (offsets -1) under the given parent.
    this(blockFile, -1L, -1L, true, -1L, parent);
  }
  
  public TreeKeyNode(BlockFile blockFile, long blockStart, long nextBlockOffset, boolean leaf, long rightSiblingOffset, TreeKeyNode parent)
  {
    super(blockFile, blockStart, nextBlockOffset, blockStart, blockStart, parent);
    this.keyPrototype = blockFile.getKeyPrototype();
    this.entries = new SortedList((Collection)null, KeyMap.COMPARATOR);
    this.leaf = leaf;
    this.rightSiblingOffset = rightSiblingOffset;
  }
  
  // Body layout: leaf flag, right sibling offset, then per entry its pointer, key size and key bytes.
  public final int readBytes(byte[] buffer, int offset, int length)
    throws BlockFileException
  {
    int i = offset;
    buffer[(i++)] = (this.leaf ? (byte)1 : (byte)0);
    // Multi-byte values are written through SizeFormatter with the true flag, and onLoaded reads
    // them back with the same flag.
    int position = SizeFormatter.putLong(this.rightSiblingOffset, buffer, i, true);
    if (this.entries == null) {
      return position;
    }
    Iterator iterator = getEntries().iterator();
    while (iterator.hasNext())
    {
      KeyMap keyMap = (KeyMap)iterator.next();
      ByteSequence key = keyMap.getKey();
      int keySize = key.length();
      byte[] keyBytes = key.toBytes();
      // A key whose reported length differs from its byte form would shift every later entry, so
      // writing stops with an exception.
      if (keySize != keyBytes.length)
      {
        String message = new StringBuffer().append("[TreeNode.getBody] iKeySize != abKey.length for ibptkey='").append(key).append("'").toString();
        
        throw new BlockFileException(message);
      }
      // Writes the 8-byte pointer and then the 2-byte key size, giving the position where the key
      // bytes start.
      int keyStart = SizeFormatter.putShort((short)keySize, buffer, SizeFormatter.putLong(keyMap.getPointer(), buffer, position, true), true);
      System.arraycopy(keyBytes, 0, buffer, keyStart, keyBytes.length);
      position = keyStart + keyBytes.length;
    }
    return position;
  }
  
  public final int getDataSize()
  {
    // Example: two entries with 4- and 6-byte keys need 9 + (10+4) + (10+6) = 39 bytes, that is 1
    // leaf byte and 8 offset bytes, then 8 pointer bytes and 2 size bytes per entry plus the key.
    int i = 9;
    if (this.entries == null) {
      return i;
    }
    Iterator iterator = this.entries.iterator();
    while (iterator.hasNext())
    {
      KeyMap keyMap = (KeyMap)iterator.next();
      i += 10 + keyMap.getKey().length();
    }
    return i;
  }
  
  public final SortedList getEntries()
  {
    return this.entries;
  }
  
  public final void setEntries(SortedList entries)
  {
    this.entries = entries;
  }
  
  public final byte getBlockType()
  {
    return 2;
  }
  
  public final long getRightSiblingOffset()
  {
    return this.rightSiblingOffset;
  }
  
  public final void setRightSiblingOffset(long rightSiblingOffset)
  {
    this.rightSiblingOffset = rightSiblingOffset;
  }
  
  public final boolean isLeaf()
  {
    return this.leaf;
  }
  
  public final void setLeaf(boolean leaf)
  {
    this.leaf = leaf;
  }
  
  /**
   * Full means exactly getMaxKeys entries.
   */
  public final boolean isFull()
  {
    return getMaxKeys() == this.entries.size();
  }
  
  public final boolean isRootNode()
  {
    // A node is the root when its own offset equals the root offset stored in the file header.
    long rootOffset = getOwner().getHeader().getRootOffset();
    return getOffset() == rootOffset;
  }
  
  public final boolean isUnderfull()
  {
    if (isRootNode()) {
      return false;
    }
    int i = getMaxKeys();
    if (this.entries.size() >= i) {
      return false;
    }
    return true;
  }
  
  /**
   * A node at or below getMaxKeys entries has none to spare for a sibling.
   */
  public final boolean isAtMinimum()
  {
    return this.entries.size() <= getMaxKeys();
  }
  
  public final int getMaxKeys()
  {
    short s = getOwner().getHeader().getOrder();
    if (this.leaf) {
      // Example: order 5 gives 3 for a leaf (2 plus the odd bit) and 2 for an inner node; order 4
      // gives 2 for both.
      return (s >> 1) + (s & 0x1);
    }
    return s >> 1;
  }
  
  /**
   * Returns 0 while the node holds no more than order entries; beyond that the split index is half
   * the size, so 7 entries split at 3.
   */
  public final int getSplitIndex()
  {
    int i = this.entries.size();
    if (this.leaf)
    {
      if (i <= getOwner().getHeader().getOrder()) {
        return 0;
      }
    }
    else if (i <= getOwner().getHeader().getOrder()) {
      return 0;
    }
    return i >> 1;
  }
  
  public final String toString()
  {
    StringBuffer keys = new StringBuffer(1024);
    if (this.entries != null)
    {
      Iterator iterator = this.entries.iterator();
      while (iterator.hasNext())
      {
        if (keys.length() != 0) {
          keys.append(iterator.next().toString());
        }
        keys.append(",");
      }
    }
    TreeKeyNode parent = getMeta();
    // Doubled single quotes are MessageFormat's escape for a literal quote, and a missing parent
    // prints as ffffffff.
    String pattern = "[TreeKeyNode.toString]@{0} lBlockStart=''0x{1}'' lNextBlockOffset=''0x{2}'' lFirstBlockOffset=''0x{3}'' lLastBlockOffset=''0x{4}'' bIsLeaf=''{5}'' lRightSiblingOffset=''0x{6}'' lParentOffset=''0x{7}'' sslKeys=''{8}''";
    
    return MessageFormat.format(pattern, new String[] { Integer.toHexString(hashCode()), Long.toHexString(getOffset()), Long.toHexString(getNextOffset()), Long.toHexString(getPrevOffset()), Long.toHexString(getLastOffset()), Boolean.toString(this.leaf), Long.toHexString(this.rightSiblingOffset), parent == null ? Integer.toHexString(-1) : Long.toHexString(parent.getOffset()), keys.toString() });
  }
  
  /**
   * Parses the stored body using the layout that readBytes writes.
   */
  protected final void onLoaded()
  {
    byte[] data = concatData();
    // Existing entries are cleared, so loading replaces the entries instead of adding to them.
    this.entries.clear();
    int i = 0;
    // Only the byte value 1 counts as a leaf, which matches what readBytes writes.
    this.leaf = (data[(i++)] == 1);
    this.rightSiblingOffset = SizeFormatter.getLong(data, i, true);
    i += 8;
    int length = data.length;
    // The layout stores no entry count, so entries are read until the data runs out.
    while (i < length)
    {
      long pointer = SizeFormatter.getLong(data, i, true);
      i += 8;
      
      short keySize = SizeFormatter.getShort(data, i, true);
      i += 2;
      ByteSequence key = (ByteSequence)this.keyPrototype.clone();
      key.updateRange(data, i, keySize);
      i += keySize;
      KeyMap keyMap = new KeyMap(key, pointer, null);
      this.entries.add(keyMap);
    }
  }
}
