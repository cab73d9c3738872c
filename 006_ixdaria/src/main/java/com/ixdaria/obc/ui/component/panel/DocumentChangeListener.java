/*
 * Passes document inserts and removals to the panel's updatePassword only while its suppressEvents
 * flag is true; attribute changes are ignored.
 */
package com.ixdaria.obc.ui.component.panel;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class DocumentChangeListener implements DocumentListener
{
	private final JVMwarePanel panel;

	DocumentChangeListener(JVMwarePanel ipanelue)
	{
		panel = ipanelue;
	}

	public void insertUpdate(DocumentEvent e)
	{
		if (panel.suppressEvents)
			panel.updatePassword(e);
	}

	public void removeUpdate(DocumentEvent e)
	{
		if (panel.suppressEvents)
			panel.updatePassword(e);
	}

	public void changedUpdate(DocumentEvent e)
	{
	}
}
