/*
 * Renders FileTreeNode rows of a table: column 0 gets a check cell, 1 the encoded path, 2 the size
 * and 3 the date, each built by the matching render method. Any other value or column gets the
 * shared label with empty text and tooltip, so content from an earlier cell is not shown.
 */
package com.ixdaria.obc;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Table cell renderer for file tree nodes. 
 */
public class NodeTableCellRenderer extends BaseCellRenderer implements TableCellRenderer
{
	protected NodeTableCellRenderer()
	{
		super();
	}

	//-------------------------------------------------------------------------
	public final Component getTableCellRendererComponent(
		JTable table, 
		Object value, 
		boolean isSelected, 
		boolean hasFocus, 
		int row,
		int column)
	{
		JComponent comp = null;
		if (value instanceof FileTreeNode)
		{
			FileTreeNode node = (FileTreeNode )value;
			// A null table falls back to the default dialog font.
			Font font = table == null ? DialogResources.defaultFont : table.getFont();
 
			if (column == 0) comp = renderCheckCell(node, font, hasFocus);
			else if (column == 1) comp = renderNameCell(node, font);
			else if (column == 2) comp = renderSizeCell(node, font);
			else if (column == 3) comp = renderDateCell(node, font);
		}
			
		if (comp == null)
		{
			label.setText("");
			label.setToolTipText("");
			comp = label;
		}
		
		return comp;
	}
	
	//-------------------------------------------------------------------------
	/** Render the name cell with the encoded path */
	protected final JLabel renderNameCell(FileTreeNode node, Font font)
	{
		if (font == null) font = DialogResources.defaultFont;
		
		Object userObject = node.getUserObject();
		String filename = "";
		if (userObject instanceof BackupFile)
		{
			filename = ((BackupFile )userObject).getEncodedPath();
		}
		label.setFont(font);
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setText(filename);
		// An empty name sets no tooltip instead of an empty one; a user object that is not a
		// BackupFile gives an empty name.
		label.setToolTipText("".equals(filename) ? null : filename);
		return label;
	}
		
}
