/*
 * Restore-side tree of backed-up virtual machine files. The first refresh clears and rebuilds the
 * saved visible paths, and every node is created as a VMRestorerNode.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.BackupSetConfig;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class JMSVMTreeRestorer extends JFileTreeRestorer
{
    protected final static Icon ServersIcon = new ImageIcon(com.ixdaria.obc.ui.component.panel.explorer.JMSExchangeTreeExplorer.class
        .getResource("/images/node_msvm.gif"));
    protected final static Icon ServerIcon  = new ImageIcon(com.ixdaria.obc.ui.component.panel.explorer.JMSExchangeTreeExplorer.class
        .getResource("/images/node_msvm_svr.gif"));
    protected final static Icon DatabaseIcon = new ImageIcon(com.ixdaria.obc.ui.component.panel.explorer.JMSExchangeTreeExplorer.class
        .getResource("/images/node_msvm_vm.gif"));

    public JMSVMTreeRestorer()
    {
        super();
    }

    public void setRefresh(boolean isRefresh)
    {
        // this is the first time the task pad set refresh
        if (isRefresh && !refreshed)
        {
            // This block runs only on the first switch to refresh, while refreshed is still false;
            // later calls go straight to the parent.
            treeState.getVisiblePath().clear();
            initVisiblePath();
        }

        super.setRefresh(isRefresh);
    }

    protected FileNode createNode(com.ixdaria.backup.BackupFile backupFile, BackupSetConfig backupSetConfig, Icon icon, String name, boolean isFolder, boolean isVisible, boolean isBold,
        boolean isProtected)
    {
        // Unlike the decrypter tree, the config is passed as given, without a type check, together
        // with the current refreshed flag.
        return new VMRestorerNode(backupFile, backupSetConfig, icon, name, isFolder, isVisible, isBold, isProtected, refreshed);
    }
}
