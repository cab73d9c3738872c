/*
 * Forwards text inserts and removals in a document to PreBackupCommandPanel.onTextChanged, but
 * only while the panel's isTextListenerEnabled check passes.
 */
package com.ixdaria.obc;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class TextChangeListener implements DocumentListener
{
	private final PreBackupCommandPanel owner;

	TextChangeListener(PreBackupCommandPanel owner)
	{
		this.owner = owner;
	}

	public final void insertUpdate(DocumentEvent e)
	{
		if(PreBackupCommandPanel.isTextListenerEnabled(this.owner))
		{
			PreBackupCommandPanel.onTextChanged(this.owner, e);
		}
	}

	public final void removeUpdate(DocumentEvent e)
	{
		if(PreBackupCommandPanel.isTextListenerEnabled(this.owner))
		{
			PreBackupCommandPanel.onTextChanged(this.owner, e);
		}
	}

	/**
	 * Attribute-only changes carry no text edit, so they are ignored.
	 */
	public final void changedUpdate(DocumentEvent e)
	{
	}
}
