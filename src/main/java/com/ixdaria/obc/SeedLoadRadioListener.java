package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Passes each toggle of the seed load radio button to the backup options dialog.
 */
class SeedLoadRadioListener implements ItemListener
{
   private final BackupOptionsDialog dialog;

   SeedLoadRadioListener(BackupOptionsDialog dialog)
   {
      this.dialog = dialog;
   }

   public void itemStateChanged(ItemEvent e)
   {
      BackupOptionsDialog.callOnSeedLoadToggled(this.dialog, e);
   }
}
