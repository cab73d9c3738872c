/*
 * Delete button that removes the filter tied to the extension filter panel given at construction.
 */
package com.ixdaria.obc;

import java.awt.event.ActionEvent;

class ActionDelegate extends DeleteButton
{

	ActionDelegate(ExtensionFilterPanel efp)
	{
		panel = efp;
	}

	public final void onAction(ActionEvent e)
	{
		ExtensionFilterPanel.removeFilterFor(panel);
	}

	private final ExtensionFilterPanel panel;
}
