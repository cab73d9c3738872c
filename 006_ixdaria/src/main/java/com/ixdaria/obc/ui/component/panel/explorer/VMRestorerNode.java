/*
 * Builds virtual machine nodes for the restorer tree on FileNode. Icons come from
 * JMSVMTreeRestorer by file type, and VM nodes show the file's own label. Children are created
 * with the same config and hideEmpty, and empty or "HIDDEN" children are unselectable when
 * hideEmpty is on.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.BackupFile;
import com.ixdaria.backup.BackupSetConfig;

import javax.swing.Icon;

public class VMRestorerNode extends FileNode
{
    public VMRestorerNode(BackupFile file, BackupSetConfig config, String label, boolean hideEmpty)
    {
        super(file, config, label);
        // hideEmpty is set before setIconByType runs and before this node can create children.
        this.hideEmpty = hideEmpty;
        setIconByType(file);
    }

    public VMRestorerNode(BackupFile file, BackupSetConfig config, Icon icon, String item,
            boolean isRestorable, boolean isLeafNode, boolean isVisible, boolean isSymbolicNode,
            boolean hideEmpty)
    {
        super(file, config, icon, item, isRestorable, isLeafNode, isVisible, isSymbolicNode);
        this.hideEmpty = hideEmpty;
        setIconByType(file);
    }

    /**
     * Runs last in each constructor. ROOT_TYPE and SERVER_TYPE change only the icon. VM_TYPE
     * changes the icon and replaces the label with file.getLabel(). Any other type, or a null file
     * or type, changes nothing.
     */
    private void setIconByType(BackupFile file)
    {
        if (file == null)
            return;

        String type = file.getType();

        if (type != null)
        {
            if ("ROOT_TYPE".equals(type))
                this.icon = JMSVMTreeRestorer.ServersIcon;
            else if ("SERVER_TYPE".equals(type))
                this.icon = JMSVMTreeRestorer.ServerIcon;
            else if ("VM_TYPE".equals(type))
            {
                this.icon = JMSVMTreeRestorer.DatabaseIcon;
                this.label = file.getLabel();
            }
        }
    }

    /**
     * The child starts with this node's name as its label and the same config and hideEmpty. A
     * null file counts as type "", so under hideEmpty it becomes unselectable. A file whose
     * getType() is null stays selectable.
     */
    protected FileNode createChildNode(BackupFile file)
    {
        String name = "";
        if (userObject instanceof BackupFile)
            name = ((BackupFile) userObject).getName();

        VMRestorerNode node = new VMRestorerNode(file, config, name, this.hideEmpty);
        if (this.hideEmpty)
        {
            String type = file != null ? file.getType() : "";
            if ("".equals(type) || "HIDDEN".equals(type))
                node.selectable = false;
        }
        return node;
    }
}
