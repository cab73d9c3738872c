/*
 * Re-runs the trial registration dialog's input validation on every text edit, with insertions,
 * removals and attribute changes all calling the same static check on the owning dialog.
 */
package com.ixdaria.obc;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class DocumentChangeListener6 implements DocumentListener
{
	private final TrialRegistrationDialog owner;

	DocumentChangeListener6(TrialRegistrationDialog owner)
	{
		this.owner = owner;
	}

	public final void insertUpdate(DocumentEvent e)
	{
		TrialRegistrationDialog.validateInput(owner);
	}

	public final void removeUpdate(DocumentEvent e)
	{
		TrialRegistrationDialog.validateInput(owner);
	}

	public final void changedUpdate(DocumentEvent e)
	{
		TrialRegistrationDialog.validateInput(owner);
	}
}
