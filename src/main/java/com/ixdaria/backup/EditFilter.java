package com.ixdaria.backup;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Keeps the text typed into a masked text field in the field's own string and puts only mask
 * characters into its document.
 */
class EditFilter extends DocumentFilter
{
	private final MaskedTextField field;

	EditFilter(MaskedTextField field)
	{
		this.field = field;
	}

	public final void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
		throws BadLocationException
	{
		field.insertText(offset, string);
		super.insertString(fb, offset, field.maskText(string), attr);
	}

	public final void remove(FilterBypass fb, int offset, int length) throws BadLocationException
	{
		field.removeText(offset, length);
		super.remove(fb, offset, length);
	}

	public final void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
		throws BadLocationException
	{
		field.replaceText(offset, length, text == null ? "" : text);
		super.replace(fb, offset, length, field.maskText(text), attrs);
	}
}
