/*
 * Limits a text document to digits: each insert is checked character by character, and one
 * non-digit rejects the whole string.
 */
package com.ixdaria.backup;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class DigitsDocument extends PlainDocument
{
	private final RetentionPolicyPanel owner;

	DigitsDocument(RetentionPolicyPanel owner)
	{
		this.owner = owner;
	}

	public final void insertString(int offset, String str,
			AttributeSet attributeset) throws BadLocationException
	{
		for ( int i = 0; i < str.length(); i++ )
		{
			if ( !Character.isDigit( str.charAt( i ) ) )
			{
				// Beeps and drops the insert, so the text stays unchanged.
				Toolkit.getDefaultToolkit().beep();
				return;
			}
		}

		super.insertString( offset, str, attributeset );
	}
}
