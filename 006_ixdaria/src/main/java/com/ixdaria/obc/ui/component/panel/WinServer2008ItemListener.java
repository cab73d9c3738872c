/*
 * Calls JWinServer2008BuSrcPanel's static applySelection with true on selection and false on
 * deselection.
 */
package com.ixdaria.obc.ui.component.panel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class WinServer2008ItemListener implements ItemListener
{
	private final JWinServer2008BuSrcPanel panel;

	WinServer2008ItemListener(JWinServer2008BuSrcPanel ipanelue)
	{
		panel = ipanelue;
	}

	public void itemStateChanged(ItemEvent e)
    {
        JWinServer2008BuSrcPanel.applySelection(panel, e.getStateChange() == ItemEvent.SELECTED);
    }
}
