/*
 * Background thread that refreshes one table cell for a VM node. While it holds JVMListExplorer's
 * shared lock, it copies the GuestVm's last-modified value into the node's cache stamp, then tells
 * the explorer's table model that the given row and column changed.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.FileSystemIcons;
import com.ixdaria.backup.GuestVm;

class VmNodeUpdateThread extends Thread
{
  private JVMwareExplorerNode vmNode;
  private int row, column;
  private final JVMListExplorer explorer;

  public VmNodeUpdateThread(JVMListExplorer explorer, JVMwareExplorerNode node, int row, int column)
  {
      super();
      this.explorer = explorer;
      this.vmNode = node;
      this.row = row;
      this.column = column;
  }

  public void run()
  {
      refreshVmNodeCell();
  }

  private void refreshVmNodeCell()
  {
      synchronized (JVMListExplorer.getLock())
      {
          Object obj = vmNode.getUserObject();
          // A node that does not hold a GuestVm fires no update at all.
          if (obj != null && obj instanceof GuestVm)
          {
              FileSystemIcons.getCacheDir().getAbsolutePath();

              try
              {
                  GuestVm vm = (GuestVm) obj;
                  // Any failure while reading the last-modified value is ignored, leaving the old
                  // stamp, and the cell update is still fired.
                  vmNode.setCacheStamp(vm.getLastModified());
              }
              catch (Throwable t) { }

              explorer.fileTableModel.fireTableCellUpdated(row, this.column);
          }
      }
  }
}
