package com.ixdaria.obc.ui.component.panel;

/**
 * Something a panel asks to reload when the user requests a refresh.
 */
public abstract class RefreshableAction
{
	public abstract void onRefresh();
}
