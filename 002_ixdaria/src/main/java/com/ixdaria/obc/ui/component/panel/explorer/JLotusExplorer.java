/*
 * Adapts the file explorer for Lotus data. It replaces the folder tree with a
 * `JLotusTreeExplorer`, switches the file table to two columns (file name and title), and installs
 * a matching renderer and selection callback. The renderer draws column 0 as a normal explorer
 * cell and column 1 as the entry's description; other values get a blank label.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.Dialog;

import com.ixdaria.afc.ui.table.ColumnTableModel;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.obc.ui.FontDefaults;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

public class JLotusExplorer extends JFileExplorer
{
	public JLotusExplorer(Dialog owner, boolean includeFiles)
	{
		super(includeFiles);
		// The old tree is removed before the new one is added, so the "Center" slot holds only the
		// Lotus tree.
		this.jFolderPanel.remove(this.jFolderTreeExplorer);
		this.jFolderTreeExplorer = new JLotusTreeExplorer(owner, includeFiles);
		this.jFolderPanel.add(this.jFolderTreeExplorer, "Center");

		this.fileTableModel = new ColumnTableModel(columnNames2);
		this.jFileTable.setModel(this.fileTableModel);

		this.jFileTable.setCellRenderer(new LotusExplorerTableCellRenderer());

		// The callback must be set on the new tree; the listener of the removed tree no longer
		// matters.
		this.jFolderTreeExplorer.setSelectionListener(new LotusExplorerCallback(this));
	}

	/**
	 * Static, so the column titles are looked up once when the class loads.
	 */
	protected static String[] columnNames2 = { Messages.bundle.getMessage("FILENAME"), Messages.bundle.getMessage("TITLE") };

	public static class LotusExplorerTableCellRenderer extends JFileExplorer.FileExplorerTableCellRenderer
	{
		protected LotusExplorerTableCellRenderer()
		{
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			Object cell = null;
			if ((value instanceof LotusTreeNode))
			{
				LotusTreeNode node = (LotusTreeNode) value;
				Font font = table == null ? FontDefaults.defaultFont : table.getFont();
				if (column == 0)
				{
					cell = updateCell(node, font, hasFocus);
				} else if (column == 1)
				{
					cell = renderLabel(node, font);
				}
			}

			// Values that are not `LotusTreeNode`, and columns past 1, fall through to a blank
			// label with no tooltip.
			if (cell == null)
			{
				this.jTextOnlyLabel.setText("");
				this.jTextOnlyLabel.setToolTipText("");
				cell = this.jTextOnlyLabel;
			}

			return (Component) cell;
		}

		protected ExplorerTreeCellRenderer updateCell(ExplorerNode2 node, Font font, boolean isSelected)
		{
			super.updateCell(node, font, isSelected);

			// The colour is set both ways because the renderer component is reused between cells;
			// `LotusPathFile` entries show in red.
			if ((node != null) && ((node.getUserObject() instanceof LotusPathFile)))
			{
				this.jTextLabel.setForeground(Color.RED);
			} else
			{
				this.jTextLabel.setForeground(Color.BLACK);
			}

			return this;
		}

		protected JLabel renderLabel(LotusTreeNode node, Font font)
		{
			Font labelFont = font == null ? FontDefaults.defaultFont : font;
			String text = getDisplayText(node);
			this.jTextOnlyLabel.setFont(labelFont);
			this.jTextOnlyLabel.setHorizontalAlignment(SwingConstants.LEFT);
			this.jTextOnlyLabel.setText(text);
			// An empty description gives a null tooltip, so no empty tooltip pops up.
			if ("".equals(text))
			{
				text = null;
			}
			this.jTextOnlyLabel.setToolTipText(text);
			return this.jTextOnlyLabel;
		}

		protected String getDisplayText(LotusTreeNode node)
		{
			String text = "";
			if (node != null)
			{
				Object userObject = node.getUserObject();
				if (!(userObject instanceof LotusFile))
					return text;
				LotusFile lotusFile = (LotusFile) userObject;
				text = lotusFile.getUserDescription();
				// A description of "DEFAULT" is shown as blank.
				if ("DEFAULT".equals(text))
				{
					text = "";
				}

			}

			return text;
		}
	}
}
