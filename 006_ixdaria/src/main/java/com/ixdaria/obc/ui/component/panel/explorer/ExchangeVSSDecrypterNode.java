/*
 * Builds the explorer tree nodes for Exchange VSS backup data in the decrypter view. Each
 * constructor first lets PlatformNode set up the node, then picks an icon from the file's type
 * string. Children are made in createChildNode. A child made there is marked unselectable when
 * hideEmpty is on and its type is empty or "HIDDEN".
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.BackupFile;
import com.ixdaria.backup.DecrypterConfig;

import javax.swing.Icon;

public class ExchangeVSSDecrypterNode extends PlatformNode
{
    public ExchangeVSSDecrypterNode(BackupFile file)
    {
        super(file);
        setIconByType(file);
    }

    public ExchangeVSSDecrypterNode(BackupFile file, DecrypterConfig decrypterConfig, String label)
    {
        super(file, decrypterConfig, label);
        setIconByType(file);
    }

    public ExchangeVSSDecrypterNode(BackupFile file, DecrypterConfig decrypterConfig, Icon icon, String item,
        boolean isRestorable, boolean isLeafNode, boolean isVisible)
    {
        super(file, decrypterConfig, icon, item, isRestorable, isLeafNode, isVisible);
        setIconByType(file);
    }

    public ExchangeVSSDecrypterNode(BackupFile file, DecrypterConfig decrypterConfig, Icon icon, String item,
        boolean isRestorable, boolean isLeafNode, boolean isVisible, boolean isSymbolicNode, boolean hideEmpty)
    {
        super(file, decrypterConfig, icon, item, isRestorable, isLeafNode, isVisible, isSymbolicNode);
        this.hideEmpty = hideEmpty;
        setIconByType(file);
    }

    /**
     * Runs last in every constructor, so it overrides the icon set by super. A null file, a null
     * type or any type not listed here leaves that icon unchanged.
     */
    private void setIconByType(BackupFile file)
    {
        if (file == null) return;
        String type = file.getType();

        if (type != null)
        {
            if ("ROOT_TYPE".equals(type))
                this.icon = JMSExchangeVSSTreeDecrypter.ServersIcon;
            else if ("SERVER_TYPE".equals(type))
                this.icon = JMSExchangeVSSTreeDecrypter.ServerIcon;
            else if ("END_POINT_ANNOTATION_TYPE".equals(type))
                this.icon = JMSExchangeVSSTreeDecrypter.EndPointAnnotationIcon;
            else if ("STORAGE_GROUP_TYPE".equals(type))
                this.icon = JMSExchangeVSSTreeDecrypter.StorageGroupIcon;
            else if ("DATABASE_TYPE".equals(type))
                this.icon = JMSExchangeVSSTreeDecrypter.DatabaseIcon;
        }
    }

    /**
     * Returns null when config is not a DecrypterConfig, so no child is built. The child's label
     * is this node's own file name, not the child's. A null file counts as type "" and becomes
     * unselectable, while a file whose getType() is null stays selectable.
     */
    protected FileNode createChildNode(BackupFile file)
    {
        if (!(config instanceof DecrypterConfig)) return null;

        String name = "";
        if (userObject instanceof BackupFile) name = ((BackupFile)userObject).getName();

        ExchangeVSSDecrypterNode node = new ExchangeVSSDecrypterNode(file, (DecrypterConfig)config, name);
        if (hideEmpty)
        {
            String type = file != null ? file.getType() : "";
            if ("".equals(type) || "HIDDEN".equals(type))
                node.selectable = false;
        }
        return node;
    }
}
