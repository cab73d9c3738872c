package com.ixdaria.obc;

import javax.swing.JPanel;

public abstract class BackupSetPanel extends JPanel
{
  protected BackupSet backupSet;

  public final void setBackupSet(BackupSet backupSet)
  {
    // The set is replaced and onBackupSetChanged fires when either set is null or the ids differ.
    // The same id, or two null ids, keeps the old object and fires nothing.
    if ((this.backupSet == null) || (backupSet == null) ||
        (((this.backupSet.getId() == null) && (backupSet.getId() != null)) || 
         ((this.backupSet.getId() != null) && (!this.backupSet.getId().equals(backupSet.getId())))))
    {
      this.backupSet = backupSet;
      onBackupSetChanged();
    }
  }

  /**
   * this method refreshes the content of backup set page
   */
  public abstract void refreshContent() throws Exception;
  
  /**
   * this method is to notify the implemented backup set page when backup set changed
   */
  protected abstract void onBackupSetChanged();
}
