/*
 * Enables the search filter panel's apply button as soon as any key is typed in the listened
 * component.
 */
package com.ixdaria.obc;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyEnableListener extends KeyAdapter
{
	private final SearchFilterPanel owner;

	KeyEnableListener(SearchFilterPanel owner)
	{
		this.owner = owner;
	}

	public final void keyTyped(KeyEvent e)
	{
		owner.applyButton.setEnabled(true);
	}
}
