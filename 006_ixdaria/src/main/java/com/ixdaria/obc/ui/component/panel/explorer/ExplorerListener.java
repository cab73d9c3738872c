/*
 * Callbacks an explorer raises when a tree node is selected or a refresh is requested.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.util.EventListener;

public interface ExplorerListener extends EventListener
{
	public void onNodeSelected(ExplorerTreeNode node);
	public void onRefresh();
}
