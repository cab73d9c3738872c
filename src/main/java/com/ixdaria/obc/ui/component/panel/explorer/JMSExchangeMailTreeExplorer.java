package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.obc.ExchangeTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Tree explorer for Exchange mail backup sets. Its nodes list the mailboxes and folders through
 * the MAPI backup manager, starting from the server level.
 */
public class JMSExchangeMailTreeExplorer extends JTreeExplorer
{
	/** Stands for a backslash inside a segment name (see MAPINodes). */
	public static final String PATH_SEPARATOR = String.valueOf((char) 31);

	public static final String pathSeparator = PATH_SEPARATOR;

	protected MAPIExMessageBackupManager backupManager = null;

	protected boolean flatView = false;

	public JMSExchangeMailTreeExplorer(MAPIExMessageBackupManager manager, boolean inAdvMode)
	{
		super(inAdvMode);
		this.backupManager = manager;
	}

	/**
	 * The root lists the servers; its item type is the server level (1) of
	 * ExchangeTree.getNodeTypeCode.
	 */
	protected ExplorerNode2 createRootNode()
	{
		ArrayList selectedItems = null;
		if (backupSet != null)
		{
			selectedItems = new ArrayList(backupSet.getSelectedSources());
			selectedItems.addAll(backupSet.getDeselectedSources());
		}
		return new ExchangeFolderNode(this, "", backupSet, JMSExchangeTreeExplorer.ServersIcon,
				"Microsoft Exchange Server", (byte) 1, true, true, isAdvancedMode(), true, selectedItems);
	}

	/** True when a listed node is the path itself or a folder above it. */
	public static boolean containsPath(Collection nodes, String path)
	{
		for (Iterator i = nodes.iterator(); i.hasNext(); )
		{
			Object o = i.next();
			if (o instanceof MAPINodes.MAPINode)
			{
				String nodePath = ((MAPINodes.MAPINode) o).getPath();
				if (path.equals(nodePath) || isAncestorPath(nodePath, path))
				{
					return true;
				}
			}
		}
		return false;
	}

	public static byte resolveItemType(String extType, boolean isFolder, byte currentType)
	{
		return ExchangeTree.getNodeTypeCode(extType, isFolder, currentType);
	}

	public static byte getMailType(String extType, boolean isFolder, byte currentType)
	{
		return resolveItemType(extType, isFolder, currentType);
	}
}
