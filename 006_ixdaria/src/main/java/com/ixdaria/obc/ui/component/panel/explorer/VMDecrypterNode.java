/*
 * Builds virtual machine nodes for the decrypter tree. Each node picks its icon from the backup
 * file's type, and a VM also takes its label from the file's label. Each node passes hideEmpty to
 * the children it creates, and those children inherit the decrypter config.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.BackupFile;
import com.ixdaria.backup.DecrypterConfig;

import javax.swing.Icon;

public class VMDecrypterNode extends PlatformNode
{
	public VMDecrypterNode(BackupFile file, DecrypterConfig decrypterConfig, String label, boolean hideEmpty)
	{
		super(file, decrypterConfig, label);
		// hideEmpty is set after super and before setIconByType, so it is in place before any
		// child is created.
		this.hideEmpty = hideEmpty;
		setIconByType(file);
	}

	public VMDecrypterNode(BackupFile file, DecrypterConfig decrypterConfig, Icon icon, String item, boolean isRestorable, boolean isLeafNode, boolean isVisible, boolean isSymbolicNode, boolean hideEmpty)
	{
		super(file, decrypterConfig, icon, item, isRestorable, isLeafNode, isVisible, isSymbolicNode);
		this.hideEmpty = hideEmpty;
		setIconByType(file);
	} 

	/**
	 * For VM_TYPE the label is replaced by file.getLabel(), overriding the label given to the
	 * constructor. Null or unknown types keep the icon and label that super set.
	 */
	private void setIconByType(BackupFile file)
	{
		if (file == null)
			return;

		String type = file.getType();

		if (type != null)
		{
			if ("ROOT_TYPE".equals(type))
				this.icon = JMSVMTreeDecrypter.ServersIcon;
			else if ("SERVER_TYPE".equals(type))
				this.icon = JMSVMTreeDecrypter.ServerIcon;
			else if ("VM_TYPE".equals(type))
			{
				this.icon = JMSVMTreeDecrypter.DatabaseIcon;
				this.label = file.getLabel();
			}
		}
	}

	/**
	 * Returns null when config is not a DecrypterConfig. The child's starting label is this node's
	 * file name, which setIconByType replaces for VM children. With hideEmpty on, a null file or
	 * an empty or "HIDDEN" type makes the child unselectable; a null type does not.
	 */
	protected FileNode createChildNode(BackupFile file)
	{
		if (!(config instanceof DecrypterConfig))
			return null;

		String name = "";
		if (userObject instanceof BackupFile)
			name = ((BackupFile) userObject).getName();

		VMDecrypterNode node = new VMDecrypterNode(file, (DecrypterConfig) config, name, this.hideEmpty);
		if (this.hideEmpty)
		{
			String type = file != null ? file.getType() : "";
			if ("".equals(type) || "HIDDEN".equals(type))
				node.selectable = false;
		}
		return node;
	}
}
