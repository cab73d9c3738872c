/*
 * Renders table rows of FileTreeNode values in three columns: the node itself through the
 * inherited tree renderer, the total disk space of the node's file system, and the space in use.
 * The space columns query FileSystemStat with the node's File path and format the byte count with
 * SizeFormatter. A failed query or a non-File node gives an empty cell. One label is reused for
 * every space cell and every blank cell, so each call sets its text, font, alignment and tooltip
 * again.
 */
package com.ixdaria.obc;

import com.ixdaria.ani.fsutil.FileSystemStat;

import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import com.ixdaria.afc.ui.JIxdariaLabel;

/**
 * Renders a <code>FileTreeNode</code> with its total and used disk space.
 *
 */
public class CapacityCellRenderer extends FileTreeCellRenderer2 implements TableCellRenderer
{
	/**
	 * Shared by every call, so a returned label only shows the right content until the next cell
	 * is rendered.
	 */
	JIxdariaLabel label = new JIxdariaLabel();

	protected CapacityCellRenderer()
	{
		super();
	}

	public final Component getTableCellRendererComponent(JTable table, Object object, boolean stateSelected, boolean stateFocused, int row, int col)
	{
		JComponent c = null;

        if ( object instanceof FileTreeNode )
        {
        	FileTreeNode node = (FileTreeNode)object;
	        Font font = (table == null ? DialogResources.defaultFont : table.getFont());

    	    if ( col == 0 )
    	    {
	        	// Column 0 draws the node through the inherited tree renderer. Columns above 2 and
	        	// non-node values fall through to the blank label.
	        	c = configureRenderer(node, font, stateFocused);
    	    }

    	    else if ( col == 1 )
    	    {
    	    	c = totalSpaceLabel(node, font);
    	    }

    	    else if ( col == 2 )
    	    {
    	    	c = usedSpaceLabel(node, font);
    	    }
        }

        // Nothing to render: clear the label
        if (c == null)
        {
        	label.setText("");
        	label.setToolTipText("");
        	c = label;
        }

        return c;
	}

	protected final JLabel totalSpaceLabel(FileTreeNode treeNode, Font font)
	{
		if (font == null) font = DialogResources.defaultFont;

	    String size = totalSpaceText(treeNode);

        label.setFont(font);
        label.setHorizontalAlignment(label.RIGHT);
        label.setText(size);
        // An empty text becomes a null tooltip, so Swing shows no tooltip at all for a blank cell.
        if ("".equals(size)) size = null;
        label.setToolTipText(size);

        return label;
	}

	protected final String totalSpaceText(FileTreeNode treeNode)
	{
		String size = "";

		try
		{
			Object obj = treeNode.getUserObject();
			if (obj instanceof File)
			{
				File f = (File)obj;
				size = SizeFormatter.formatSize(FileSystemStat.getInstance().getTotalSpace(f.getPath()));
			}
		}
		catch (IOException e)
		{
			// A failed query leaves the cell blank instead of breaking the render.
			size = "";
		}

		return size;
	}

	protected final JLabel usedSpaceLabel(FileTreeNode treeNode, Font font)
	{
		if (font == null) font = DialogResources.defaultFont;

	    String size = usedSpaceText(treeNode);

        label.setFont(font);
        label.setHorizontalAlignment(label.RIGHT);
        label.setText(size);
        if ("".equals(size)) size = null;
        label.setToolTipText(size);

        return label;
	}

	protected final String usedSpaceText(FileTreeNode treeNode)
	{
		String size = "";

		try
		{
			Object obj = treeNode.getUserObject();
			if (obj instanceof File)
			{
				File f = (File)obj;
				FileSystemStat stat = FileSystemStat.getInstance();
				String path = f.getPath();

				// Used space is total minus free. For a volume of 500,000 bytes with 120,000 free,
				// 380,000 bytes are passed to SizeFormatter.
				size = SizeFormatter.formatSize(stat.getTotalSpace(path) - stat.getFreeSpace(path));
			}
		}
		catch (IOException e)
		{
			size = "";
		}

		return size;
	}
}
