/*
 * Forwards every action event it receives to the delta-setting panel's own actionPerformed, so a
 * single panel method handles all registered sources.
 */
package com.ixdaria.obc.ui.component.panel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionAdapter implements ActionListener
{
	private JOBMInFileDeltaSettingPanel adaptee;

	ActionAdapter(JOBMInFileDeltaSettingPanel adaptee)
	{
		super();
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e)
	{
		adaptee.actionPerformed(e);
	}
}
