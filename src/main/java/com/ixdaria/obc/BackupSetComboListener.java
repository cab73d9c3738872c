package com.ixdaria.obc;

import com.ixdaria.backup.BackupSetInfo;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Refreshes the backup options dialog for the backup set selected in its combo box; an entry
 * that wraps no backup set refreshes it for none.
 */
class BackupSetComboListener implements ItemListener
{
   private final BackupOptionsDialog dialog;

   BackupSetComboListener(BackupOptionsDialog dialog)
   {
      this.dialog = dialog;
   }

   public void itemStateChanged(ItemEvent e)
   {
      if (e.getStateChange() != ItemEvent.SELECTED)
      {
         return;
      }

      BackupSetInfo info = null;
      Object item = e.getItem();
      if (item instanceof BackupSetItem && ((BackupSetItem)item).getValue() instanceof BackupSetInfo)
      {
         info = (BackupSetInfo)((BackupSetItem)item).getValue();
      }

      BackupOptionsDialog.callRefreshForBackupSet(this.dialog, info);
   }
}
