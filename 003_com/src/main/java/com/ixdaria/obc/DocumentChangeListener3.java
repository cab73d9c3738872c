/*
 * Forwards every insert, remove and attribute change of a Swing document to
 * ContactDialog.handleDocumentChange for the dialog given at construction.
 */
package com.ixdaria.obc;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class DocumentChangeListener3 implements DocumentListener
{

	private final ContactDialog owner;

	DocumentChangeListener3(final ContactDialog dlg)
	{
		super();
		this.owner = dlg;
	}

	public final void insertUpdate(DocumentEvent e)
	{
		ContactDialog.handleDocumentChange(owner);
	}

	public final void removeUpdate(DocumentEvent e)
	{
		ContactDialog.handleDocumentChange(owner);
	}

	public final void changedUpdate(DocumentEvent e)
	{
		ContactDialog.handleDocumentChange(owner);
	}

}
