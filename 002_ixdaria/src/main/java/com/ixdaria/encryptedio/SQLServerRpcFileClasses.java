/*
 * RequestGenerator subclass that supplies the "$MSSQL" nested variants of the new, updated,
 * deleted, copy and moved file request classes. Each getter loads its class by name once and keeps
 * it in a static field shared by every instance. Unlike ExchangeRpcFileClasses, it does not
 * override getRollingUnit, so the RequestGenerator behaviour applies.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.RequestGenerator;

public class SQLServerRpcFileClasses
  extends RequestGenerator
{
  /**
   * These caches are null until the first successful load, and they are never cleared.
   */
  static Class newFileClass4 = null;
  static Class updatedFileClass4 = null;
  static Class deletedFileClass4 = null;
  static Class copyFileClass4 = null;
  static Class movedFileClass4 = null;

  public SQLServerRpcFileClasses(BackupSetEvent argEvent, BackupSet argBSet, String argJobId, BackupLimiter argBLim, BackupDestination argBDst, BackupContext argContext, String argDeltaMode)
  {
    super(argEvent, argBSet, argJobId, argBLim, argBDst, argContext, argDeltaMode);
  }

  public Class getNewFileClass()
  {
    if (newFileClass4 == null)
    {
      // A failed load throws before the assignment, so the next call tries again.
      newFileClass4 = loadClass("com.ixdaria.obc.core.bset.rpc.NewFile$MSSQL");
    }
    return newFileClass4;
  }

  public Class getUpdatedFileClass()
  {
    if (updatedFileClass4 == null)
    {
      updatedFileClass4 = loadClass("com.ixdaria.obc.core.bset.rpc.UpdatedFile$MSSQL");
    }
    return updatedFileClass4;
  }

  public Class getDeletedFileClass()
  {
    if (deletedFileClass4 == null)
    {
      deletedFileClass4 = loadClass("com.ixdaria.obc.core.bset.rpc.DeletedFile$MSSQL");
    }
    return deletedFileClass4;
  }

  public Class getCopyFileClass()
  {
    if (copyFileClass4 == null)
    {
      copyFileClass4 = loadClass("com.ixdaria.obc.core.bset.rpc.CopyFile$MSSQL");
    }
    return copyFileClass4;
  }

  public Class getMovedFileClass()
  {
    if (movedFileClass4 == null)
    {
      movedFileClass4 = loadClass("com.ixdaria.obc.core.bset.rpc.MovedFile$MSSQL");
    }
    return movedFileClass4;
  }

  /**
   * Wraps ClassNotFoundException in a NoClassDefFoundError whose cause is the original, so the
   * getters need no throws clause.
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
