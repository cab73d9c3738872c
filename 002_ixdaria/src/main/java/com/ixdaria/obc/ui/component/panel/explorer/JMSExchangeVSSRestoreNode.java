/*
 * Tree node for Exchange VSS entries in the restore view, tied to a RestoreFileSet. Each
 * constructor stores the entry through the superclass, then chooses an icon from the entry's ext
 * type. createChildNode builds children of the same class, and it hides those with an empty or
 * HIDDEN type when filtering is on.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreFileSet;

import javax.swing.Icon;

public class JMSExchangeVSSRestoreNode extends BackupItemNode
{
	/**
	 * Set by every constructor except the single-argument one, which leaves it false.
	 */
	protected boolean filterHidden = false;

	public JMSExchangeVSSRestoreNode(FileEntry entry)
	{
		super(entry);
		setIconForType(entry);
	}

	public JMSExchangeVSSRestoreNode(FileEntry entry, RestoreFileSet rfs, String breadCrumbPath, boolean checkHidden)
	{
		super(entry, rfs, breadCrumbPath);
		filterHidden = checkHidden;
		setIconForType(entry);
	}

	public JMSExchangeVSSRestoreNode(FileEntry entry, RestoreFileSet rfs, Icon icon, String path, boolean isRoot, boolean isFile, boolean updatable,
									 boolean checkHidden)
	{
		super(entry, rfs, icon, path, isRoot, isFile, updatable);
		filterHidden = checkHidden;
		setIconForType(entry);
	}

	public JMSExchangeVSSRestoreNode(FileEntry entry, RestoreFileSet rfs, Icon icon, String path, boolean isRoot, boolean isFile, boolean updatable,
									 boolean filterChanged, boolean checkHidden)
	{
		super(entry, rfs, icon, path, isRoot, isFile, updatable, filterChanged);
		filterHidden = checkHidden;
		setIconForType(entry);
	}

	/**
	 * Called last in each constructor, so one of the five known types overrides the icon argument;
	 * null or unmatched types keep the superclass icon.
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
				icon = JMSExchangeVSSTreeRestorer.ServersIcon;
			}
			else if ("SERVER_TYPE".equals(fileType))
			{
				icon = JMSExchangeVSSTreeRestorer.ServerIcon;
			}
			else if ("END_POINT_ANNOTATION_TYPE".equals(fileType))
			{
				icon = JMSExchangeVSSTreeRestorer.EndPointAnnotationIcon;
			}
			else if ("STORAGE_GROUP_TYPE".equals(fileType))
			{
				icon = JMSExchangeVSSTreeRestorer.StorageGroupIcon;
			}
			else if ("DATABASE_TYPE".equals(fileType))
			{
				icon = JMSExchangeVSSTreeRestorer.DatabaseIcon;
			}
		}
	}

	protected BackupItemNode createChildNode(FileEntry entry)
	{
		String bcFullPath = "";
		if (userObject instanceof FileEntry)
		{
			bcFullPath = ((FileEntry)userObject).getFullPath();
		}
		// filterHidden is handed to the child, so each level built below this one applies the same
		// filter.
		JMSExchangeVSSRestoreNode newNode = new JMSExchangeVSSRestoreNode(entry, jobHandler, bcFullPath, filterHidden);
		
		if (filterHidden)
		{
			// Example: a null entry becomes "" and is hidden, a HIDDEN type is hidden, and a null
			// type stays visible.
			String val = entry != null ? entry.getExtType() : "";
			if ("".equals(val) || "HIDDEN".equals(val))
			{
				newNode.visible = false;
			}
		}
		return newNode;
	}
}
