package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.BackupFile;
import com.ixdaria.backup.BackupSetConfig;

import javax.swing.Icon;

public class ExchangeVSSRestorerNode extends FileNode
{
    public ExchangeVSSRestorerNode(BackupFile file)
    {
        super(file);
        setIconByType(file);
    }

    public ExchangeVSSRestorerNode(BackupFile file, BackupSetConfig config, String label, boolean hideEmpty)
    {
        super(file, config, label);
        // hideEmpty is set after super, so this node's createChildNode can read it.
        this.hideEmpty = hideEmpty;
        setIconByType(file);
    }

    public ExchangeVSSRestorerNode(BackupFile file, BackupSetConfig config, Icon icon, String item,
        boolean isRestorable, boolean isLeafNode, boolean isVisible, boolean hideEmpty)
    {
        super(file, config, icon, item, isRestorable, isLeafNode, isVisible);
        this.hideEmpty = hideEmpty;
        setIconByType(file);
    }

    public ExchangeVSSRestorerNode(BackupFile file, BackupSetConfig config, Icon icon, String item,
        boolean isRestorable, boolean isLeafNode, boolean isVisible, boolean isSymbolicNode, boolean hideEmpty)
    {
        super(file, config, icon, item, isRestorable, isLeafNode, isVisible, isSymbolicNode);
        this.hideEmpty = hideEmpty;
        setIconByType(file);
    }

    /**
     * Runs at the end of each constructor and replaces the icon super gave. A null file, a null
     * type or an unknown type keeps that icon.
     */
    private void setIconByType(BackupFile file)
    {
        if (file == null) return;
        String type = file.getType();

        if (type != null)
        {
            if ("ROOT_TYPE".equals(type))
                this.icon = JMSExchangeVSSTreeRestorer.ServersIcon;
            else if ("SERVER_TYPE".equals(type))
                this.icon = JMSExchangeVSSTreeRestorer.ServerIcon;
            else if ("END_POINT_ANNOTATION_TYPE".equals(type))
                this.icon = JMSExchangeVSSTreeRestorer.EndPointAnnotationIcon;
            else if ("STORAGE_GROUP_TYPE".equals(type))
                this.icon = JMSExchangeVSSTreeRestorer.StorageGroupIcon;
            else if ("DATABASE_TYPE".equals(type))
                this.icon = JMSExchangeVSSTreeRestorer.DatabaseIcon;
        }
    }

    /**
     * The child gets this node's name as its label and inherits hideEmpty. When hideEmpty is on, a
     * null file is treated as type "" and made unselectable, as is a "HIDDEN" type. A file whose
     * getType() returns null is not matched and stays selectable.
     */
    protected FileNode createChildNode(BackupFile file)
    {
        String name = "";
        if (userObject instanceof BackupFile) name = ((BackupFile)userObject).getName();

        ExchangeVSSRestorerNode node = new ExchangeVSSRestorerNode(file, config, name, hideEmpty);
        if (hideEmpty)
        {
            String type = file != null ? file.getType() : "";
            if ("".equals(type) || "HIDDEN".equals(type))
                node.selectable = false;
        }
        return node;
    }

}
