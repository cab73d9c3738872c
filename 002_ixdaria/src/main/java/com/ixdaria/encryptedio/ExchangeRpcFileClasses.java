/*
 * RequestGenerator subclass that supplies the "$MSExchange" nested variants of the new, updated,
 * deleted, copy and moved file request classes. Each getter loads its class by name on the first
 * call and stores it in a static field, so all instances share one cache for the life of the class
 * loader. getRollingUnit is fixed at -1 whatever path is asked about.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.RequestGenerator;

public class ExchangeRpcFileClasses
  extends RequestGenerator
{
  /**
   * These static caches stay null until the matching getter first succeeds, and nothing resets
   * them.
   */
  static Class newFileClass3 = null;
  static Class updatedFileClass3 = null;
  static Class deletedFileClass3 = null;
  static Class copyFileClass3 = null;
  static Class movedFileClass3 = null;

  public ExchangeRpcFileClasses(BackupSetEvent argEvent, BackupSet argBSet, String argJobId, BackupLimiter argBLim, BackupDestination argBDst, BackupContext argContext, String argDeltaMode)
  {
    super(argEvent, argBSet, argJobId, argBLim, argBDst, argContext, argDeltaMode);
  }

  public Class getNewFileClass()
  {
    if (newFileClass3 == null)
    {
      // If the class cannot be found, loadClass throws before this assignment, so the field stays
      // null and the next call tries the load again.
      newFileClass3 = loadClass("com.ixdaria.obc.core.bset.rpc.NewFile$MSExchange");
    }

    return newFileClass3;
  }

  public Class getUpdatedFileClass()
  {
    if (updatedFileClass3 == null)
    {
      updatedFileClass3 = loadClass("com.ixdaria.obc.core.bset.rpc.UpdatedFile$MSExchange");
    }

    return updatedFileClass3;
  }

  public Class getDeletedFileClass()
  {
    if (deletedFileClass3 == null)
    {
      deletedFileClass3 = loadClass("com.ixdaria.obc.core.bset.rpc.DeletedFile$MSExchange");
    }

    return deletedFileClass3;
  }

  public Class getCopyFileClass()
  {
    if (copyFileClass3 == null)
    {
      copyFileClass3 = loadClass("com.ixdaria.obc.core.bset.rpc.CopyFile$MSExchange");
    }

    return copyFileClass3;
  }

  public Class getMovedFileClass()
  {
    if (movedFileClass3 == null)
    {
      movedFileClass3 = loadClass("com.ixdaria.obc.core.bset.rpc.MovedFile$MSExchange");
    }

    return movedFileClass3;
  }

  /**
   * Returns -1 for every attrPath.
   */
  protected int getRollingUnit(String attrPath)
  {
    return -1;
  }

  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError that keeps the original
   * as its cause, so the getters need no throws clause.
   */
  static Class loadClass(String attrPath)
  {
    try
    {
      return Class.forName(attrPath);
    }
    catch (ClassNotFoundException locale)
    {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(locale);
    }
  }
}
