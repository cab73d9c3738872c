/*
 * Represents one SQL Server database in a recovery tree as a leaf node that can hold the
 * database's name and SQLServerMgr record. A node whose user object is a File named tempdb, in any
 * letter case, is hidden and reports state flags 0. All other nodes use the inherited flags and
 * are shown.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.SQLServerMgr;

import java.io.File;

import javax.swing.Icon;

public class SQLDatabaseNode
    extends FileTreeNode
{

  String databaseName;
  
  SQLServerMgr.SQLDataBase database;
  
  /**
   * Kept only to hand on to the child nodes made by createChild.
   */
  private final MssqlRecoveryTreePanel owner;

  public SQLDatabaseNode(MssqlRecoveryTreePanel owner, Object userOject)
  {
    super(userOject);
    this.owner = owner;
    databaseName = null;
    database = null;
  }

  public SQLDatabaseNode(MssqlRecoveryTreePanel owner, File file, BackupSet rset, boolean isPermited)
  {
    super(file, rset, isPermited);
    this.owner = owner;
    databaseName = null;
    database = null;
  }

  public SQLDatabaseNode(MssqlRecoveryTreePanel owner, Object userObject, BackupSet rset, Icon icon,
      String toolTip, boolean checked, boolean forceCheckable)
  {
    super(userObject, rset, icon, toolTip, checked, forceCheckable, false);
    this.owner = owner;
    databaseName = null;
    database = null;
  }

  public final SQLServerMgr.SQLDataBase getDatabase()
  {
    return database;
  }

  public final void setDatabase(SQLServerMgr.SQLDataBase database)
  {
    this.database = database;
  }

  public final String getDatabaseName()
  {
    return databaseName;
  }

  public final void setDatabaseName(String databaseName)
  {
    this.databaseName = databaseName;
  }

  public final int getStateFlags()
  {
    if (isTempDatabase())
    {
      return 0;
    }
    else
    {
      return super.getStateFlags();
    }
  }

  public final boolean isHidden()
  {
    if (isTempDatabase())
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public final boolean isTempDatabase()
  {
    // Only a File user object counts; a name such as "TempDB" matches after lower-casing, while
    // "tempdb.mdf" does not.
    if (userObject != null && userObject instanceof File)
    {
      File file = (File) userObject;
      String fileName = file.getName().toLowerCase();
      if ("tempdb".equals(fileName))
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    else
    {
      return false;
    }
  }

  public final boolean loadChildren()
  {
    // Always reports no children to load, matching the empty populateChildren below.
    return false;
  }

  // Database nodes have no children to populate
  protected final void populateChildren()
  {
  }

  protected final FileTreeNode createChild(Object obj, boolean isValid)
  {
    if (obj instanceof File)
    {
      // Files use the file constructor, with the inherited fileFilter in the backup set position;
      // any other object uses the bare user-object constructor.
      return new SQLDatabaseNode(owner, (File) obj, fileFilter, isValid);
    }
    else
    {
      return new SQLDatabaseNode(owner, obj);
    }
  }
}
