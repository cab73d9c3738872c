/*
 * Item listener that tells its BackupOptionsPanel, through notifySetSelected, when a backup set is
 * selected.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SelectionListener
  implements ItemListener
{
  private final BackupOptionsPanel panel;

  SelectionListener(BackupOptionsPanel paramBackupOptionsPanel)
  {
    this.panel = paramBackupOptionsPanel;
  }

  public final void itemStateChanged(ItemEvent paramItemEvent)
  {
    // State change 1 is ItemEvent.SELECTED, so deselection events are ignored.
    if (1 != paramItemEvent.getStateChange())
    {
      return;
    }

    Object[] arrayOfObject = paramItemEvent.getItemSelectable().getSelectedObjects();
    // Only the first selected object is checked. It must be a LabeledValue wrapping a BackupSet;
    // an empty selection does nothing.
    if ((arrayOfObject.length > 0) && ((arrayOfObject[0] instanceof LabeledValue)))
    {
      Object localObject = ((LabeledValue)arrayOfObject[0]).getValue();
      if (!(localObject instanceof BackupSet))
      {
        return;
      }

      BackupOptionsPanel.notifySetSelected(this.panel, (BackupSet)localObject);
    }
  }
}
