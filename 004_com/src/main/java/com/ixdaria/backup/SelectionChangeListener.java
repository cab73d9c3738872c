/*
 * Calls the panel's selection handler only for SELECTED events and only while the panel's
 * selectionEnabled flag is true. Deselection events are ignored.
 */
package com.ixdaria.backup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SelectionChangeListener implements ItemListener
{
    private final BackupSelectionPanel panel;

    SelectionChangeListener(BackupSelectionPanel p)
    {
        panel = p;
    }
    
    public final void itemStateChanged(ItemEvent ie)
    {
      if ((ie.getStateChange() == java.awt.event.ItemEvent.SELECTED) && (panel.selectionEnabled))
        panel.onItemSelected(ie);
    }    
}
