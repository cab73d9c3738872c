package com.ixdaria.afc.ui;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

/**
 * A combo box whose typed text may hold digits only (and a leading minus); the items of its list
 * are shown as they are.
 */
public class JIxdariaNumericalComboBox extends JIxdariaComboBox
{
	public JIxdariaNumericalComboBox()
	{
		super();
		if (getEditor().getEditorComponent() instanceof JTextComponent)
		{
			JTextComponent text = (JTextComponent) getEditor().getEditorComponent();
			if (text.getDocument() instanceof AbstractDocument)
			{
				((AbstractDocument) text.getDocument()).setDocumentFilter(new NumberFilter());
			}
		}
	}

	/**
	 * Lets an edit through when the text it leaves is a number or empty; a list item put into the
	 * editor replaces the whole text and is let through as well.
	 */
	static class NumberFilter extends DocumentFilter
	{
		public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException
		{
			replace(fb, offset, 0, string, attr);
		}

		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
		{
			String old = fb.getDocument().getText(0, fb.getDocument().getLength());
			String result = old.substring(0, offset) + (text == null ? "" : text) + old.substring(offset + length);
			if (length == old.length() || result.matches("-?\\d*"))
			{
				fb.replace(offset, length, text, attrs);
			}
		}
	}
}
