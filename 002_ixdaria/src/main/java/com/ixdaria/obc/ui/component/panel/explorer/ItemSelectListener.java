/*
 * Forwards the selection of a new item count to the VM list explorer, ignoring deselection events
 * and any event while its loading flag is false.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemSelectListener implements ItemListener
{
	private final JVMListExplorer explorer;

	ItemSelectListener(JVMListExplorer explorer)
	{
		this.explorer = explorer;
	}

    public void itemStateChanged(ItemEvent e) {
    	if (e.getStateChange() == ItemEvent.SELECTED && explorer.loading) {
    		explorer.onItemNumChanged(e);
    	}
    }
}
