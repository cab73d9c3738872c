/*
 * Background thread that measures one virtual machine's size and writes it into the table node. It
 * then reports that table cell as updated so the table can redraw it.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.UIResources;
import com.ixdaria.backup.Vm;
import com.ixdaria.backup.VmMetaUtil;

class VMNodeLoader extends Thread
{
	private final JVMwareExplorer explorer;
	private BaseExplorerNode vmNode;
	private int row;
	private int column;


	public VMNodeLoader(JVMwareExplorer explorer, BaseExplorerNode vmNode, int row, int column)
	{
		this.explorer = explorer;
		this.vmNode = vmNode;
		this.row = row;
		this.column = column;
	}


	public void run()
	{
		// Nodes whose user object is null or is not a Vm are left unchanged and no update is
		// fired.
		Object obj = this.vmNode.getUserObject();
		if (obj != null)
		{
			if (obj instanceof Vm)
			{
				// The size is measured using the UIResources temporary directory.
				this.vmNode.setSize(VmMetaUtil.measureSize((Vm)obj, UIResources.getTempDirectory().getAbsolutePath()));
				this.explorer.fileTableModel.fireTableCellUpdated(this.row, this.column);
			}
		}
	}
}
