/*
 * Holds the state of one backup task for a backup set under a given alias. The constructor
 * resolves the set from the context's user profile and derives the IPC data file. It also creates
 * a BackupLogLister and, only when the set's local copy setting is enabled, a BackupToLocalLogger.
 * Package-level static accessors expose these private fields to other classes in the package, and
 * run does nothing.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.util.EventListener;

public class BackupTask2 extends BackupTask
{
  public final void run()
  {
  }

  static final BackupLogLister logListerOf(BackupTask2 task)
  {
    return task.logLister;
  }

  static final File dataFileOf(BackupTask2 task)
  {
    return task.dataFile;
  }

  static final BackupSet backupSetOf(BackupTask2 task)
  {
    return task.backupSet;
  }

  static final String aliasOf(BackupTask2 task)
  {
    return task.alias;
  }

  static final BackupToLocalLogger extraHandlerOf(BackupTask2 task)
  {
    return task.extraHandler;
  }

  public BackupTask2(BackupContext context, String backupSetId, String alias, String label, BackupSetEvent event)
  {
    super(context, event);
    backupSet = context.getUserProfile().getBackupSet(backupSetId);
    this.alias = alias;
    this.label = label;
    dataFile = getIpcFile(context, backupSet, alias);
    // The local copy setting alone decides whether extraHandler is created. When that setting is
    // disabled, extraHandler stays null, so extraHandlerOf returns null.
    scheduled = backupSet.getLocalCopySetting().isEnabled();
    logLister = new BackupLogLister(backupSet.getId(), alias, context);
    if (scheduled) {
      extraHandler = new BackupToLocalLogger(backupSet, alias, context);
    }
  }

  private BackupLogLister logLister = null;
  private File dataFile;
  private boolean scheduled = false;
  private BackupToLocalLogger extraHandler = null;
  protected String label = null;
  private BackupSet backupSet;
  private String alias;
  /**
   * Field initializers run after super(...) but before the constructor body. This listener is
   * therefore built while backupSet, alias, label and dataFile are still unset.
   */
  private EventListener listener = new BackupLogListener14(this);
  /**
   * True when the system property is "true" in any letter case, or when
   * SystemEnvironment.isSystemAccount() reports true. It is evaluated once, when the class loads.
   */
  public static final boolean SCHEDULER_ENABLED = ("true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler"))) || (SystemEnvironment.isSystemAccount());
}
