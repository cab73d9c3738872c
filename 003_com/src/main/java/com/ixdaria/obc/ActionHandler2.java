/*
 * Handles an action event by asking the extension filter panel's static helper to add a filter for
 * its owner.
 */
package com.ixdaria.obc;

import java.awt.event.ActionEvent;

class ActionHandler2 extends AddButton
{
	private final ExtensionFilterPanel owner;

	ActionHandler2( ExtensionFilterPanel owner )
	{
		this.owner = owner;
	}

	public final void onAction( ActionEvent e )
	{
		ExtensionFilterPanel.addFilterFor( owner );
	}
}
