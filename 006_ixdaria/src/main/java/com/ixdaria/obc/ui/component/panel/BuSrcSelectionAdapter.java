/*
 * Relays explorer node selections to JVMwareBuSrcPanel through its static handler, passing the
 * panel explicitly; other explorer callbacks keep the inherited ExplorerListenerAdapter behavior.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.obc.ui.component.panel.explorer.ExplorerListenerAdapter;
import com.ixdaria.obc.ui.component.panel.explorer.ExplorerTreeNode;

class BuSrcSelectionAdapter extends ExplorerListenerAdapter
{
	private final JVMwareBuSrcPanel panel;

	BuSrcSelectionAdapter(JVMwareBuSrcPanel jvmwarebusrcpanel)
	{
		panel = jvmwarebusrcpanel;
	}

	public void onNodeSelected(ExplorerTreeNode e)
	{
		JVMwareBuSrcPanel.handleNodeSelected(panel, e);
	}
}
