package com.ixdaria.backup;

import java.io.File;

/**
 * A local file with the metadata read once from its volume: type, size and time as they were then,
 * and the platform attributes as text ("OS=...").
 */
public class LocalFile extends File
{
  private final boolean directory;
  private final boolean file;
  private final long size;
  private final long modified;
  private final String attributes;
  private final boolean link;
  private final long logicalSize;

  /**
   * @param logicalSize the size of the content, which on some volumes differs from size
   */
  public LocalFile(String path, boolean directory, boolean file, long size, long modified, String attributes,
    boolean link, long logicalSize)
  {
    super(path);
    this.directory = directory;
    this.file = file;
    this.size = size;
    this.modified = modified;
    this.attributes = attributes;
    this.link = link;
    this.logicalSize = logicalSize;
  }

  public final boolean isDirectory()
  {
    return directory;
  }

  public final boolean isFile()
  {
    return file;
  }

  public final long length()
  {
    return size;
  }

  public final long lastModified()
  {
    return modified;
  }

  public final long getModifiedTime()
  {
    return modified;
  }

  public final String getAttributes()
  {
    return attributes;
  }

  public final String getAttribute()
  {
    return attributes;
  }

  public final boolean isLink()
  {
    return link;
  }

  public final long getLogicalSize()
  {
    return logicalSize;
  }
}
