/*
 * Renders table cells whose values are FileTreeNode rows, sending columns 0 to 4 each to its own
 * label helper. Every column reuses the inherited cellLabel, so each call resets its text, font,
 * alignment and tooltip. Any other value or column gets that label blank.
 */
package com.ixdaria.obc;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;

public class BackupSetCellRenderer extends BaseCellRenderer
{

	protected BackupSetCellRenderer()
	{
	}

	public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		JComponent jc = null;	//	Handle table cell appearance.
		//	Only handle file/folder nodes.
		if (value instanceof FileTreeNode)
		{
			FileTreeNode node = (FileTreeNode)value;
			Font f = (table == null ? DialogResources.DEFAULT_FONT : table.getFont());
			if (column == 0)
			{
				jc = getNameLabel(node, f, hasFocus);
			}
			else if (column == 1)
			{
				jc = getSizeLabel(node, f);
			}
			else if (column == 2)
			{
				jc = getCreatedLabel(node, f);
			}
			else if (column == 3)
			{
				jc = getModifiedLabel(node, f);
			}
			else if (column == 4)
			{
				jc = getStatusLabel(node, f);
			}
		}
		// Blank fallback for values that are not FileTreeNode and for columns past 4; it clears
		// the text and tooltip left over from the previous cell.
		if (jc == null)
		{
			cellLabel.setText("");
			cellLabel.setToolTipText("");
			jc = cellLabel;
		}
		return(jc);
	}

	protected final JLabel getCreatedLabel(FileTreeNode node, Font font)
	{
		Font f = (font == null ? DialogResources.DEFAULT_FONT : font);
		String fileSize = getCreatedText(node);
		cellLabel.setFont(f);
		cellLabel.setHorizontalAlignment(JLabel.RIGHT);
		cellLabel.setText(fileSize);
		// An empty text sets the tooltip to null, which in Swing removes the tooltip rather than
		// showing an empty one.
		if ("".equals(fileSize))
		{
			fileSize = null;
		}
		cellLabel.setToolTipText(fileSize);
		return(cellLabel);
	}

	/**
	 * Parses the BackupFile's getEmailFrom string as a long and formats it with
	 * SizeFormatter.formatSize. A user object that is not a BackupFile, or a value that fails to
	 * parse, leaves the empty string.
	 */
	protected final String getCreatedText(FileTreeNode node)
	{
		String createdStr = "";
		Object obj = node.getUserObject();
		if ((obj != null) && (obj instanceof BackupFile))
		{
			try
			{
				long created = Long.parseLong(((BackupFile)obj).getEmailFrom());
				createdStr = SizeFormatter.formatSize(created);
			}
			catch (Exception e)
			{
			}
		}
		return(createdStr);
	}

	protected final JLabel getModifiedLabel(FileTreeNode node, Font font)
	{
		Font f = (font == null ? DialogResources.DEFAULT_FONT : font);
		String fileSize = getModifiedText(node);
		cellLabel.setFont(f);
		cellLabel.setHorizontalAlignment(JLabel.RIGHT);
		cellLabel.setText(fileSize);
		if ("".equals(fileSize))
		{
			fileSize = null;
		}
		cellLabel.setToolTipText(fileSize);
		return(cellLabel);
	}

	/**
	 * Works like getCreatedText, but reads getEmailTo.
	 */
	protected final String getModifiedText(FileTreeNode node)
	{
		String modifiedStr = "";
		Object obj = node.getUserObject();
		if ((obj != null) && (obj instanceof BackupFile))
		{
			try
			{
				long modified = Long.parseLong(((BackupFile)obj).getEmailTo());
				modifiedStr = SizeFormatter.formatSize(modified);
			}
			catch (Exception e)
			{
			}
		}
		return(modifiedStr);
	}

}
