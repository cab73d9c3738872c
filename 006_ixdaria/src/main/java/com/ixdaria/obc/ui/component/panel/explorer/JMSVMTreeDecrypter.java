/*
 * Tree of backed-up virtual machine files for decryption. It extends the file decrypter tree in
 * two ways: the first refresh clears and rebuilds the saved visible paths, and every node is
 * created as a VMDecrypterNode.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.BackupSetConfig;
import com.ixdaria.obc.ui.component.panel.explorer.VMwareBackupItem;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class JMSVMTreeDecrypter extends JFileTreeDecrypter
{
    /**
     * getResource with a leading slash resolves from the class loader root, so the class named
     * here does not change which image is found.
     */
    protected final static Icon ServersIcon = new ImageIcon(com.ixdaria.obc.ui.component.panel.explorer.JMSExchangeTreeExplorer.class
        .getResource("/images/node_msvm.gif"));
    protected final static Icon ServerIcon  = new ImageIcon(com.ixdaria.obc.ui.component.panel.explorer.JMSExchangeTreeExplorer.class
        .getResource("/images/node_msvm_svr.gif"));
    protected final static Icon DatabaseIcon = new ImageIcon(com.ixdaria.obc.ui.component.panel.explorer.JMSExchangeTreeExplorer.class
        .getResource("/images/node_msvm_vm.gif"));

    public JMSVMTreeDecrypter()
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
        // A config that is not a VMwareBackupItem, including null, is passed as null, and the node
        // gets the current refreshed flag.
        return new VMDecrypterNode(backupFile, backupSetConfig instanceof VMwareBackupItem ? (VMwareBackupItem) backupSetConfig : null, icon, name, isFolder, isVisible, isBold, isProtected,
            refreshed);
    }

}
