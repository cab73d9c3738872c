/*
 * File request generator for SQL Server backup sets that supplies five implementation classes.
 * Each class is loaded by a fixed name on first request and kept in a static field shared by every
 * instance of this class. A failed load throws NoClassDefFoundError and leaves the field null, so
 * the next call tries again. The block size is 512 for any path.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.bset.file.FileRequestGenerator;

public class SqlServerReflectiveClasses
    extends FileRequestGenerator
{
  /**
   * These caches are separate from the same-named fields in SqlServerReflectiveLoader.
   */
  static Class cachedFileRequestClass = null;

  static Class cachedFileNodeClass = null;

  static Class cachedFileLoaderClass = null;

  static Class cachedCopyFileClass = null;

  static Class cachedFileHandlerClass = null;

  public SqlServerReflectiveClasses(BackupSetEvent be, BackupSet set, String nodeName,
                                    BackupOptions bo, BackupOptions2 bo2, AppContext appContext,
                                    String logOutputPath)
  {
    super(be, set, nodeName, bo, bo2, appContext, logOutputPath);
  }

  public Class getFileRequestClass()
  {
    if (cachedFileRequestClass == null)
    {
      cachedFileRequestClass = loadClass("com.ixdaria.obc.mL");
    }
    return cachedFileRequestClass;
  }

  public Class getFileNodeClass()
  {
    if (cachedFileNodeClass == null)
    {
      cachedFileNodeClass = loadClass("com.ixdaria.obc.nh");
    }
    return cachedFileNodeClass;
  }

  public Class getFileLoaderClass()
  {
    if (cachedFileLoaderClass == null)
    {
      cachedFileLoaderClass = loadClass("com.ixdaria.obc.ln");
    }
    return cachedFileLoaderClass;
  }

  public Class getCopyFileClass()
  {
    if (cachedCopyFileClass == null)
    {
      cachedCopyFileClass = loadClass("com.ixdaria.obc.kZ");
    }
    return cachedCopyFileClass;
  }

  public Class getFileHandlerClass()
  {
    if (cachedFileHandlerClass == null)
    {
      cachedFileHandlerClass = loadClass("com.ixdaria.obc.mx");
    }
    return cachedFileHandlerClass;
  }

  protected int getBlockSize(String path)
  {
    return 512;
  }

  /**
   * Class.forName uses this class's loader and initializes the class when it first loads. The
   * ClassNotFoundException is kept as the cause of the unchecked error.
   */
  static Class loadClass(String c)
  {
    try
    {
      return Class.forName(c);
    }
    catch (ClassNotFoundException ce)
    {
      NoClassDefFoundError err = new NoClassDefFoundError();
      err.initCause(ce);
      throw err;
    }
  }

}
