/*
 * File request generator for SQL Server backup sets that supplies five implementation classes by
 * fixed name, a different set from SqlServerReflectiveClasses. Each getter loads its class on
 * first call and caches it in a static field shared by all instances. A load failure surfaces as
 * NoClassDefFoundError and leaves the cache null for a retry. The block size is left to the
 * superclass.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.bset.file.FileRequestGenerator;

public class SqlServerReflectiveLoader
    extends FileRequestGenerator
{
  static Class cachedFileRequestClass = null;

  static Class cachedFileNodeClass = null;

  static Class cachedFileLoaderClass = null;

  static Class cachedCopyFileClass = null;

  static Class cachedFileHandlerClass = null;

  public SqlServerReflectiveLoader(BackupSetEvent be, BackupSet set, String nodeName,
                                   BackupOptions bo, BackupOptions2 bo2, AppContext context,
                                   String logOutputPath)
  {
    super(be, set, nodeName, bo, bo2, context, logOutputPath);
  }

  public Class getFileRequestClass()
  {
    if (cachedFileRequestClass == null)
    {
      cachedFileRequestClass = loadClass("com.ixdaria.obc.mM");
    }
    return cachedFileRequestClass;
  }

  public Class getFileNodeClass()
  {
    if (cachedFileNodeClass == null)
    {
      cachedFileNodeClass = loadClass("com.ixdaria.obc.ni");
    }
    return cachedFileNodeClass;
  }

  public Class getFileLoaderClass()
  {
    if (cachedFileLoaderClass == null)
    {
      cachedFileLoaderClass = loadClass("com.ixdaria.obc.lo");
    }
    return cachedFileLoaderClass;
  }

  public Class getCopyFileClass()
  {
    if (cachedCopyFileClass == null)
    {
      cachedCopyFileClass = loadClass("com.ixdaria.obc.la");
    }
    return cachedCopyFileClass;
  }

  public Class getFileHandlerClass()
  {
    if (cachedFileHandlerClass == null)
    {
      cachedFileHandlerClass = loadClass("com.ixdaria.obc.my");
    }
    return cachedFileHandlerClass;
  }

  /**
   * Turning the failure into an Error keeps the getters free of checked exceptions; callers that
   * catch only Exception will not see it.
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
