/*
 * Calls the panel's restorePassword on focus gain and maskPassword on focus loss, passing the
 * focus event through.
 */
package com.ixdaria.obc.ui.component.panel;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class PanelFocusAdapter extends FocusAdapter
{
	private final JVMwarePanel panel;

	PanelFocusAdapter(JVMwarePanel ipanelue)
	{
		panel = ipanelue;
	}

	public void focusGained(FocusEvent e)
	{
		panel.restorePassword(e);
	}

	public void focusLost(FocusEvent e)
	{
		panel.maskPassword(e);
	}
}
