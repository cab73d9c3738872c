package com.ixdaria.obc;

/**
 * Holds a node, a path and a size exactly as passed, nulls included; there are no setters.
 */
public class FileEvent
{
  private BackupFile node;
  private String path;
  private long size;

  public FileEvent(BackupFile node, String path, long size)
  {
    this.node = node;
    this.path = path;
    this.size = size;
  }

  public final BackupFile getNode()
  {
    return this.node;
  }

  public final String getPath()
  {
    return this.path;
  }

  public final long getSize()
  {
    return this.size;
  }
}
