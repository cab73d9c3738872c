/*
 * Background thread that, holding the lock shared with JVMListExplorer, copies a VM's total size
 * into its tree node and then tells the table model that cell (row, col) changed.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.FileSystemIcons;
import com.ixdaria.obc.GuestVmException;
import com.ixdaria.obc.VmFileList;

import java.io.File;

class VmNodeUpdater extends Thread
{
	private final JVMListExplorer parent;
	private VmTreeNode vmNode;
	private int row;
	private int col;

	public VmNodeUpdater(JVMListExplorer parent, VmTreeNode vmNode, int row, int col)
	{
		super();
		this.parent = parent;
		this.vmNode = vmNode;
		this.row = row;
		this.col = col;
	}

	public void run()
	{
		updateCell();
	}

	private void updateCell()
	{
		synchronized(JVMListExplorer.getLock())
		{
			Object obj = vmNode.getUserObject();

			if(obj != null && obj instanceof VmFileList)
			{
				File root = FileSystemIcons.getBaseDir();
            	String path = root.getAbsolutePath();

            	try
            	{
					VmFileList vm = (VmFileList)obj;
					// The total size is stored through setTimestamp; if it throws GuestVmException
					// the old value stays, but the cell is still refreshed.
					vmNode.setTimestamp(vm.getTotalSize());
				}
				catch(GuestVmException gve) { }

				parent.fileTableModel.fireTableCellUpdated(row, col);
			}
		}
	}
}
