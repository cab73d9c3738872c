/*
 * Forwards a check box's item events to the owner's selection handler, passing true when the item
 * became selected and false otherwise.
 */
package com.ixdaria.backup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CheckBoxListener4 implements ItemListener
{
    private final BackupSet2 owner;

    CheckBoxListener4(BackupSet2 _backupset2)
    {
        owner = _backupset2;
    }

    public final void itemStateChanged(ItemEvent itemevent)
    {
        final boolean selected = (itemevent.getStateChange() == ItemEvent.SELECTED) ? true : false;
        owner.selectionHandler.onSelectionChanged(selected);
    }
}
