/*
 * Both explorer callbacks do nothing here, so a subclass overrides only the one it needs.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

public abstract class ExplorerListenerAdapter implements ExplorerListener
{
	public void onNodeSelected(ExplorerTreeNode node)
	{
	}

	public void onRefresh()
	{
	}
}
