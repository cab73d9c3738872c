/*
 * Key filter for the CheckGroup that lets digits and the backspace, escape, delete and tab keys
 * through. Any other typed character beeps and is consumed, so the field never receives it.
 */
package com.ixdaria.obc;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class DigitOnlyKeyAdapter extends KeyAdapter
{
	private final CheckGroup owner;

	DigitOnlyKeyAdapter(CheckGroup checkGroup)
	{
		this.owner = checkGroup;
	}

	public final void keyTyped(KeyEvent event)
	{
		char lcChar = event.getKeyChar();
		// Editing keys return without being consumed, so they keep working in a digits-only field.
		if (lcChar == KeyEvent.VK_BACK_SPACE ||
			lcChar == KeyEvent.VK_ESCAPE ||
			lcChar == KeyEvent.VK_DELETE ||
			lcChar == KeyEvent.VK_TAB)
		{
			return;
		}
		else if (!Character.isDigit(lcChar))
		{
			this.owner.getToolkit().beep();
			event.consume();
		}
	}
}
