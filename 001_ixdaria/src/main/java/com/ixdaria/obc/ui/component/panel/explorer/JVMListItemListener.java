/*
 * Forwards item events to JVMListExplorer.handleItemSelected, but only for selections and only
 * while the explorer's itemListenerEnabled flag is set; deselection events are dropped.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class JVMListItemListener
    implements ItemListener
{
    private final JVMListExplorer explorer;

    JVMListItemListener(JVMListExplorer explorer)
    {
        this.explorer = explorer;
    }

    public void itemStateChanged(ItemEvent e)
    {
        if (e.getStateChange() == ItemEvent.SELECTED && explorer.itemListenerEnabled)
        {
            explorer.handleItemSelected(e);
        }
    }
}
