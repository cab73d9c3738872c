/*
 * Passes document insertions and removals on to the owning password field's onDocumentChanged, but
 * only while the owner's updating flag is set; attribute changes are ignored.
 */
package com.ixdaria.obc;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class DocumentChangeListener implements DocumentListener
{
	private final StyledPasswordField owner;

	DocumentChangeListener(StyledPasswordField a_owner)
	{
		owner = a_owner;
	}

	public final void insertUpdate(DocumentEvent e)
	{
		// When updating is false the event is simply dropped, so such edits never reach
		// onDocumentChanged.
		if (!owner.updating)
			return;

		owner.onDocumentChanged(e);
	}

	public final void removeUpdate(DocumentEvent e)
	{
		if (!owner.updating)
			return;

		owner.onDocumentChanged(e);
	}

	public final void changedUpdate(DocumentEvent e)
	{
	}

}
