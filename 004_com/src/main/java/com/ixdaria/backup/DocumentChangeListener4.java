/*
 * Forwards text insertions and removals to the FieldPanel's onDocumentChange, but only while its
 * trackChanges flag is set; attribute changes are ignored.
 */
package com.ixdaria.backup;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class DocumentChangeListener4 implements DocumentListener 
{
	
	private final FieldPanel fp;
	
	DocumentChangeListener4( FieldPanel parent)
	{
		fp = parent;
	}
	
	public final void insertUpdate(DocumentEvent e) 
	{
		if ( fp.trackChanges) fp.onDocumentChange( e);
	}

	public final void removeUpdate(DocumentEvent e) 
	{
		if ( fp.trackChanges) fp.onDocumentChange( e);
	}

	public final void changedUpdate(DocumentEvent e) 
	{
		//do nothing
	}
	
}
