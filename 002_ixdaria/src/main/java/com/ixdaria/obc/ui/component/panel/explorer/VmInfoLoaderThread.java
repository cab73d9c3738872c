/*
 * Background thread that reads a guest VM's disk size into its list node, then tells the
 * explorer's table model to repaint that one cell. The work runs under the list explorer's shared
 * lock.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.encryptedio.GuestVm;

class VmInfoLoaderThread extends Thread
{
	private VmTreeNode2 n;
	private int row, col;
	private final JVMListExplorer explorer;

	public VmInfoLoaderThread(JVMListExplorer explorer, VmTreeNode2 node, int row, int col)
	{
		super();
		this.explorer = explorer;
		n = node;
		this.row = row;
		this.col = col;
	}

	public void run()
	{
		updateVmInfo();
	}

	private void updateVmInfo()
	{
		synchronized(JVMListExplorer.getLock()) {
			Object o = n.getUserObject();
			if (o != null && o instanceof GuestVm) {
				IconFactory.getBaseDir().getAbsolutePath();
				try {
					GuestVm vm = (GuestVm)o;
					// If reading the size throws anything, the old size stays and the cell is
					// still refreshed.
					n.setSize(vm.getDiskSize());
				} catch (Throwable nex) {
					// the size stays as it was
				}
				explorer.fileTableModel.fireTableCellUpdated(row, col);
			}
		}
	}
}
