/*
 * Node subclass used as the usedBlocks elements in checkDeltaPath. It keeps its validator, and
 * copy returns a fresh node holding only that validator. compareTo orders by the long in each
 * node's Offset value and returns 10 or -10 rather than 1 or -1. A non-FileNode argument sorts
 * before this node, and hashCode follows the value.
 */
package com.ixdaria.backup;

import java.util.Collection;

/**
 * This class represents a FileNode.
 */
class FileNode extends Node
{

  final BackupFileSetValidator fb;

  public FileNode(BackupFileSetValidator fb)
  {
    this.fb = fb;
  }

  public FileNode(BackupFileSetValidator fb, Bound value, Bound key, FileNode parent, Collection children, boolean colour)
  {
    super(value, key, parent, children, colour);
    this.fb = fb;
  }

  @Override
  public Node copy()
  {
    return new FileNode(this.fb);
  }

  public int compareByOffset(Object o1, Object o2)
  {
    FileNode sn1 = null;
    FileNode sn2 = null;

    if ((o1 instanceof FileNode))
    {
      sn1 = (FileNode)o1;
    }

    if ((o2 instanceof FileNode))
    {
      sn2 = (FileNode)o2;
    }

    if (sn1 == null)
    {
      return -1;
    }
    if (sn2 == null)
    {
      return 1;
    }

    long seq1 = ((Offset)sn1.getValue()).value();
    long seq2 = ((Offset)sn2.getValue()).value();

    if (seq1 == seq2)
      return 0;
    if (seq1 > seq2)
    {
      return 10;
    }

    return -10;
  }

  public int compareTo(Object o)
  {
    return this.compareByOffset(this, o);
  }

  @Override
  public int hashCode()
  {
    return getValue().hashCode();
  }
}
