package com.ixdaria.backup;

import java.util.ArrayList;
import java.util.List;

public class ResultCollector
{

  /**
   * Adds a backup record, sorted by whether it belongs to the
   * current version.
   *
   * @param    _f                the backup record.
   *
   * @see      BackupFile
   */
  public final void addRecord( BackupFile _f )
  {
    // Only the exact, case-sensitive "Current" counts as current. A null version goes to the other
    // list.
    if ("Current".equals(_f.getVersion()))
    {
      records_.add(_f);
    }
    else
    {
      files_.add(_f);
    }
    return;
  }

  /**
   * Adds a backup entry, sorted by whether it belongs to the
   * current version.
   *
   * @param    _f                the backup entry.
   *
   * @see      BackupFile
   */
  public final void addEntry(BackupFile _f)
  {
    if ("Current".equals(_f.getVersion()))
    {
      cur_.add(_f);
    }
    else
    {
      all_.add(_f);
    }
  }

  /**
   * Returns the list of entries of the current version.
   *
   * @return                     the list of entries of the current version.
   */
  public final List getCurrentList()
  {return cur_;}

  /**
   * Moves default entries of the current version to the front
   * of the list.
   */
  public final void promoteDefaultEntry()
  {
    // Every default entry found is swapped to index 0, so the last default wins. For example, with
    // defaults at 2 and 5, the entry from 5 ends up first and the one from 2 moves to 5.
    for (int i=0; i<cur_.size(); i++)
    {
      BackupFile o = (BackupFile)cur_.get(i);
      if (o.isDefault())
      {
        if (i > 0)
        {
          // exchange the default entries location on the list.
          BackupFile t = (BackupFile)cur_.get(0);
          cur_.set(0,   o);
          cur_.set(i, t);
        }
      }
    }
  }

  /**
   * Adds an exception.
   *
   * @param    _e                the exception to be kept.
   */
  public final void addException(Exception _e)
  {
    // Exceptions are kept in the order they were added.
    exc_.add(_e);
  }

  private ArrayList         records_   = new ArrayList(64);
  private ArrayList         cur_       = new ArrayList(64);
  private ArrayList         files_     = new ArrayList(64);
  private ArrayList         all_       = new ArrayList(64);
  private java.lang.String  dir_       = "";
  private java.lang.String  backupId_  = "";
  private ArrayList         example_   = new ArrayList(64);
  private ArrayList         exc_       = new ArrayList(64);
}
