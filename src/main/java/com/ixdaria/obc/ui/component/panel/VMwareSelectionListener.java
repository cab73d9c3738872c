package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.obc.ui.component.panel.explorer.ExplorerNode2;
import com.ixdaria.obc.ui.component.panel.explorer.NodeSelectionListener;

/**
 * Lets the VMware panel enable its Advanced button for the node selected in the tree.
 */
class VMwareSelectionListener implements NodeSelectionListener
{
	private final JVMwareBuSrcPanel panel;

	VMwareSelectionListener(JVMwareBuSrcPanel panel)
	{
		this.panel = panel;
	}

	public void onNodeSelected(ExplorerNode2 node)
	{
		JVMwareBuSrcPanel.updateAdvancedButtonOf(panel, node);
	}

	/**
	 * With no node the button keeps its last state.
	 */
	public void onSelectionCleared()
	{
	}
}
