package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.encryptedio.FileDateUtils;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.obc.ui.FontDefaults;

import java.util.Date;

/**
 * Draws the entries of the restorer's file table as the file explorer's table draws its files:
 * the check box, icon and name of the node, then the size and last modified date the backup
 * server gave the entry.
 */
public class JFileRestorer$FileRestorerTableCellRenderer extends JFileExplorer.FileExplorerTableCellRenderer
{
	public JFileRestorer$FileRestorerTableCellRenderer()
	{
		super();
	}

	/**
	 * Folders show no size.
	 */
	protected String getSizeText(ExplorerNode2 node)
	{
		Object userObject = node == null ? null : node.getUserObject();
		if (userObject instanceof FileEntry)
		{
			return node.isFolder() ? "" : Long.toString(((FileEntry) userObject).getFileSize());
		}
		return super.getSizeText(node);
	}

	protected String getDateText(ExplorerNode2 node)
	{
		Object userObject = node == null ? null : node.getUserObject();
		if (userObject instanceof FileEntry)
		{
			Date date = FileDateUtils.getFileDate((FileEntry) userObject);
			return date == null ? "" : DateFormatter.format(date, FontDefaults.getLocale());
		}
		return super.getDateText(node);
	}
}
