/*
 * Forwards each focus gain and loss of the component it listens to, to the JMSSQLPanel's password
 * focus handlers.
 */
package com.ixdaria.obc.ui.component.panel;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class JMSSQLPanelFocusListener implements FocusListener
{
	private final JMSSQLPanel panel;

	JMSSQLPanelFocusListener(JMSSQLPanel panel)
	{
		this.panel = panel;
	}

	public void focusGained(FocusEvent e)
	{
		panel.onPasswordFocusGained(e);
	}

	public void focusLost(FocusEvent e)
	{
		panel.onPasswordFocusLost(e);
	}
}
