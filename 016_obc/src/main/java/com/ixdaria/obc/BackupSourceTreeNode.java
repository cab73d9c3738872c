/*
 * Tree node for a backup source entry. Each node tags itself with a data source type taken from
 * its BackupFileInfo's node type. It builds children of its own class, handing each one this
 * node's backup set id and session provider.
 */
package com.ixdaria.obc;

import javax.swing.Icon;

public class BackupSourceTreeNode
	extends TreeNodeBase
{
	public BackupSourceTreeNode(BackupFileInfo aBackupFileInfo, SessionProvider aSessionProvider, String aBackupSetId)
	{
		super(aBackupFileInfo, aSessionProvider, aBackupSetId);
		applyNodeType(aBackupFileInfo);
	}

	public BackupSourceTreeNode(
		BackupFileInfo aBackupFileInfo,
		SessionProvider aSessionProvider,
		Icon displayIcon,
		String displayName,
		boolean removable,
		boolean renamable,
		boolean isBackupSetName)
	{
		super(aBackupFileInfo, aSessionProvider, displayIcon, displayName, removable, renamable, isBackupSetName);
		applyNodeType(aBackupFileInfo);
	}

	/**
	 * Drive nodes get ":\" appended to the title, so a title of C shows as C:\, and are marked as
	 * a Windows file system. A null or unknown node type leaves the title and type as the base
	 * class set them.
	 */
	private final void applyNodeType(BackupFileInfo aBackupFileInfo)
	{
		String tmpNodeType = aBackupFileInfo.getNodeType();
		if (tmpNodeType != null)
		{
			if (FileEncryptionUtil.DRIVE_NODE_TYPE.equals(tmpNodeType))
			{
				// show the node title as a drive
				title += ":\\";

				dataSourceType = DataSourceType.WINDOWS_FILE_SYSTEM;
			}
			else if ("SHADOW_PROTECT_NODE_MACHINE".equals(tmpNodeType))
			{
				dataSourceType = DataSourceType.SHADOW_PROTECT;
			}
		}
	}

	/**
	 * Returns null when the provider isn't a SessionProvider. The child's backup set id comes from
	 * this node's BackupFileInfo, or is empty when the user object is of another type.
	 */
	protected final ItemTreeNode createChild(BackupFileInfo recordInfo)
	{
		String tmp = "";
		if (!(provider instanceof SessionProvider))
		{
			return null;
		}

		if (userObject instanceof BackupFileInfo)
		{
			tmp = ((BackupFileInfo) userObject).getBackupSetId();
		}

		BackupSourceTreeNode l_Child = new BackupSourceTreeNode(recordInfo, (SessionProvider) provider, tmp);

		return l_Child;
	}
}
