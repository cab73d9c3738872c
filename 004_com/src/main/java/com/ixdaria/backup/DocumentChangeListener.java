package com.ixdaria.backup;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Relays every insert, remove and attribute change of a Swing document to the panel's
 * onDocumentChanged, but only while the panel's listenerEnabled flag is set. The flag is read at
 * each event, so clearing it silences all three callbacks at once.
 */
class DocumentChangeListener
	implements DocumentListener
{
	DocumentChangeListener( final BasePanel basepanel )
	{
		panel = basepanel;
	}

	public final void insertUpdate( final DocumentEvent documentevent )
	{
		if(panel.listenerEnabled)
			panel.onDocumentChanged();
		return;
	}

	public final void removeUpdate( final DocumentEvent documentevent )
	{
		if(panel.listenerEnabled)
			panel.onDocumentChanged();
		return;
	}

	public final void changedUpdate( final DocumentEvent documentevent )
	{
		if(panel.listenerEnabled)
			panel.onDocumentChanged();
	}

	private final BasePanel panel;
}
