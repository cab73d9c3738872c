package com.ixdaria.obc;

import java.io.File;

/**
 * An object to represent a backup entry.
 */
public class FileEntry2
  implements IndexEntry
{
  /**
   * the index containing this entry
   */
  private final LocalFileIndex root;

  /**
   * the file of this entry
   */
  private File file;

  /**
   * a flag, initially false
   */
  private boolean flag;
  
  /**
   * the size of this entry
   */
  private long cachedSize;

  /**
   * the file time of this entry
   */
  private long cachedTime;
  
  /**
   * the cached path of this entry
   */
  private String pathCache;

  /**
   * Constructs a new FileEntry2
   * @param root the index containing this entry
   * @param file the file for this entry
   */
  public FileEntry2(LocalFileIndex root, File file)
  {
    this.root = root;
    this.file = file;
    this.flag = false;
    pathCache = null;
    // A value of -1 marks the size and time as not yet cached.
    cachedSize = -1;
    cachedTime = -1;
  }

  /**
   * Test if this instance represents a directory.
   * @return true if this instance is a directory
   */
  public final boolean isDirectory()
  {
    // This is not cached; it queries the file system on every call.
    return file.isDirectory();
  }

  /**
   * Returns the normalized path of this entry.
   * @return  the normalized path name string.
   */
  public final String getNormalizedPath()
  {
    if (pathCache == null)
    {
      // getPath fills the cache. The normalized form is recomputed on every call.
      getPath();
    }
    return FileUtil.normalizePath(pathCache);
  }

  /**
   * Returns the path of this entry's file, caching it on first use.
   * @return  the path of this entry
   */
  public final String getPath()
  {
    if (pathCache == null)
    {
      // The path is read once; later calls return the cached string.
      pathCache = file.getPath();
    }
    return pathCache;
  }

}
