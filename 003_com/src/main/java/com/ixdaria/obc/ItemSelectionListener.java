/*
 * Turns selection changes on an item-selectable control into backup set choices on the
 * ActionPanel, but only while the panel's updatingFlag is true.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemSelectionListener
  implements ItemListener
{
  ItemSelectionListener(ActionPanel dialog)
  {
    this.dialog = dialog;
  }

  public final void itemStateChanged(ItemEvent event)
  {
    if (!dialog.updatingFlag) {
      return;
    }
    // The value 1 is ItemEvent.SELECTED. On a deselection, the panel's choice is cleared with an
    // empty string only when it holds no backup sets.
    if (event.getStateChange() != 1)
    {
      if (dialog.backupSets.isEmpty())
      {
        dialog.selectBackupSet("");
      }
    }
    else
    {
      Object[] selectedObjects = event.getItemSelectable().getSelectedObjects();
      if ((selectedObjects.length > 0) && 
        ((selectedObjects[0] instanceof NamedValue)))
      {
        // Only a NamedValue in the first selected slot is passed on, by its getName.
        dialog.selectBackupSet(((NamedValue)selectedObjects[0]).getName());
        return;
      }
    }
  }

  private final ActionPanel dialog;
}
