/*
 * Tree node for Exchange VSS entries in the decrypt view. Each constructor lets the superclass
 * store the entry, then picks an icon from the entry's ext type. createChildNode makes children of
 * the same class under the node's BackupSet2, and it can mark children as not visible.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupSet2;
import com.ixdaria.encryptedio.FileEntry;

import javax.swing.Icon;

public class JMSExchangeVSSDecryptNode extends BackupTreeNode
{
	/**
	 * When true, createChildNode hides children whose ext type is empty or HIDDEN; only the
	 * nine-argument constructor sets it.
	 */
	protected boolean filterHidden = false;

	public JMSExchangeVSSDecryptNode(FileEntry entry)
	{
		super(entry);
		setIconForType(entry);
	}

	public JMSExchangeVSSDecryptNode(FileEntry entry, BackupSet2 bset, String breadCrumbPath)
	{
		super(entry, bset, breadCrumbPath);
		setIconForType(entry);
	}

	public JMSExchangeVSSDecryptNode(FileEntry entry, BackupSet2 bset, Icon icon, String path, boolean isRoot, boolean isFile, boolean updatable)
	{
		super(entry, bset, icon, path, isRoot, isFile, updatable);
		setIconForType(entry);
	}

	public JMSExchangeVSSDecryptNode(FileEntry entry, BackupSet2 bset, Icon icon, String path, boolean isRoot, boolean isFile, boolean updatable,
									 boolean filterChanged, boolean checkHidden)
	{
		super(entry, bset, icon, path, isRoot, isFile, updatable, filterChanged);
		filterHidden = checkHidden;
		setIconForType(entry);
	}

	/**
	 * Runs after the super constructor, so a matching type replaces any icon passed in; a null
	 * entry, a null type or an unmatched type keeps the superclass icon.
	 */
	private void setIconForType(FileEntry entry)
	{
		if (entry == null)
			return;
		String fileType = entry.getExtType();
		if (fileType != null)
		{
			if ("ROOT_TYPE".equals(fileType))
			{
				icon = JMSExchangeVSSTreeDecrypter.ServersIcon;
			}
			else if ("SERVER_TYPE".equals(fileType))
			{
				icon = JMSExchangeVSSTreeDecrypter.ServerIcon;
			}
			else if ("END_POINT_ANNOTATION_TYPE".equals(fileType))
			{
				icon = JMSExchangeVSSTreeDecrypter.EndPointAnnotationIcon;
			}
			else if ("STORAGE_GROUP_TYPE".equals(fileType))
			{
				icon = JMSExchangeVSSTreeDecrypter.StorageGroupIcon;
			}
			else if ("DATABASE_TYPE".equals(fileType))
			{
				icon = JMSExchangeVSSTreeDecrypter.DatabaseIcon;
			}
		}
	}

	protected BackupItemNode createChildNode(FileEntry entry)
	{
		String bcFullPath = "";
		// Children are only built under a BackupSet2 job handler; otherwise null is returned.
		if (jobHandler instanceof BackupSet2 == false)
		{
			return null;
		}
		if (userObject instanceof FileEntry)
		{
			bcFullPath = ((FileEntry)userObject).getFullPath();
		}

		JMSExchangeVSSDecryptNode newNode = new JMSExchangeVSSDecryptNode(entry, (BackupSet2)jobHandler, bcFullPath);
		if (filterHidden)
		{
			String val = entry != null ? entry.getExtType() : "";
			// A null entry maps to "" and is hidden; an entry whose ext type is null matches
			// neither string, so that child stays visible.
			if ("".equals(val) || "HIDDEN".equals(val))
			{
				newNode.visible = false;
			}
		}
		return newNode;
	}
}
