package com.ixdaria.obc;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class DigitsOnlyDocument extends PlainDocument
{
	private final FormField owner;

	// Constructor
	//
	DigitsOnlyDocument(FormField a_owner)
	{
		super();
		owner = a_owner;
	}

	/**
	 * Inserts a string of text into the document only if every character
	 * is a digit; otherwise beeps and inserts nothing.
	 *
	 * @param offs The specified offset into the document.
	 * @param str  the <code>String</code> to insert.
	 * @param a    the <code>AttributeSet</code> for attributes to insert
	 *             into the document.
	 * @throws BadLocationException if offs is an invalid location in
	 *                              the document.
	 */
	public final void insertString(int offs, String str, AttributeSet a) throws BadLocationException
	{
		// All or nothing: one non-digit rejects the whole string, such as a paste of "12a".
		// Character.isDigit also accepts non-ASCII digits, and an empty string goes straight to
		// super.
		for (int i = 0; i < str.length(); i++)
			if (!Character.isDigit(str.charAt(i)))
			{
				Toolkit.getDefaultToolkit().beep();
				return;
			}

		super.insertString(offs, str, a);
	}
}
