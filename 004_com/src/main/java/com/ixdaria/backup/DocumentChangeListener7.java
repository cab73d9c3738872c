/*
 * Forwards text insertions and removals to the owner's onDocumentChanged, but only while the
 * owner's trackingChanges flag is set.
 */
package com.ixdaria.backup;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class DocumentChangeListener7 implements DocumentListener
{
	private final FocusOwnerPanel owner;

	DocumentChangeListener7(final FocusOwnerPanel owner)
	{
		this.owner = owner;
	}

	public final void insertUpdate(final DocumentEvent documentEvent)
	{
		if (owner.trackingChanges)
		{
			owner.onDocumentChanged(documentEvent);
		}
	}

	public final void removeUpdate(final DocumentEvent documentEvent)
	{
		if (owner.trackingChanges)
		{
			owner.onDocumentChanged(documentEvent);
		}
	}

	/**
	 * Attribute changes carry no text edit and are ignored.
	 */
	public final void changedUpdate(final DocumentEvent documentEvent)
	{
	}
}
