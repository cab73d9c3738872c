package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.util.Date;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import com.ixdaria.afc.ui.JIxdariaLabel;

/**
 * Renders explorer tree nodes in a file table: the name, size and date columns.
 *
 */
public class FileExplorerTableCellRenderer extends FileTreeCellRenderer2 implements TableCellRenderer
{
	public static final boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.ui.component.panel.explorer.JFileExplorer.FileExplorerTableCellRenderer.debug"));
	
	/**
	 * A 16-pixel spacer shown in place of the state control on rows that cannot be selected.
	 */
	Component indentStrut2 = Box.createHorizontalStrut(16);
	
	/**
	 * One label shared by the size, date and empty cells; each call overwrites its text.
	 */
	JIxdariaLabel textRenderer = new JIxdariaLabel("[Filename]");

	public FileExplorerTableCellRenderer()
	{
		try
		{
			this.addIndent();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private final void addIndent()
	{
		rightPanel.add(indentStrut2, BorderLayout.WEST);
	}

	/**
	 * This method is defined in the TableCellRenderer interface.
	 *
	 * @param table The JTable object.
	 * @param value The object to assign to the cell.
	 * @param isSelected true if cell is selected.
	 * @param hasFocus true if cell has focus.
	 * @param row The row of the cell to render.
	 * @param column The column of the cell to render.
	 * @return the component used to render the cell.
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		JComponent ret = null;
		
		if (DEBUG)
		{
			System.out.println("[info][JFileExplorer.FileExplorerTableCellRenderer.getTableCellRendererComponent] " + ((value == null) ? "null" : value.toString()));
		}
		
		if (value instanceof FileTreeNode)
		{
			if (DEBUG)
			{
				System.out.println("[info][JFileExplorer.FileExplorerTableCellRenderer.getTableCellRendererComponent] " + "instanceof ExplorerTreeNode");
			}

			Font font;
			
			// A null table falls back to the default font.
			if (table == null)
			{
				font = DialogResources.defaultFont;
			}
			else
			{
				font = table.getFont();
			}

			// Column 0 returns this renderer itself; columns 1 and 2 return the shared text label.
			if (column == 0)
			{
				ret = configureRenderer((FileTreeNode) value, font, hasFocus);
			}
			else if (column == 1)   // Size column
			{
				ret = renderSizeColumn((FileTreeNode) value, font);
			}
			else if (column == 2)   // Date column
			{
				ret = renderDateColumn((FileTreeNode) value, font);
			}
		}

		// Unknown values and columns past 2 get the shared label emptied. Its font and alignment
		// stay as last set.
		if (ret == null)
		{
			textRenderer.setText("");
			textRenderer.setToolTipText("");
			ret = textRenderer;
		}
		
		return ret;
	}

	/**
	 * Configures the renderer based on the passed in value.
	 *
	 * @param node the FileTreeNode object to render
	 * @param font the font to be used for cell text
	 * @param hasFocus true if cell has focus
	 * @return the JComponent used for rendering the node
	 */
	protected final FileTreeCellRenderer2 configureRenderer(FileTreeNode node, Font font, boolean hasFocus)
	{
		if (font == null)
		{
			font = DialogResources.defaultFont;
		}

		String text = getNodeText(node);
		String tooltip = getTooltipText(node);
		Icon icon = (node == null ? placeholderIcon : node.getIcon());
		boolean isDisabled = isNodeDisabled(node);
		boolean isRO = isNodeReadOnly(node);
		boolean selectable = (node != null ? node.isSelectable() : false);
		int flags = (node != null ? node.getStateFlags() : 0);

		// Selectable rows show the state control, disabled when the node is filtered. Other rows
		// show the spacer instead.
		if (selectable)
		{
			indentStrut2.setVisible(false);
			expandButton.setVisible(true);
			expandButton.setState(flags);
			expandButton.setEnabled(!isRO);
		}
		else
		{
			indentStrut2.setVisible(true);
			expandButton.setVisible(false);
		}

		iconLabel.setIcon(icon);
		iconLabel.setEnabled(!isDisabled);
		nameLabel.setFont(font);
		nameLabel.setText(text);
		this.setToolTipText(tooltip);
		nameLabel.setEnabled(!isDisabled);
		highlighted = hasFocus;
		return this;
	}

	/**
	 * Gets the string to be used as the text for this node.
	 *
	 * @param node the FileTreeNode to render
	 * @return the text to display in the renderer
	 */
	protected final String getNodeText(FileTreeNode node)
	{
		// Null nodes show the "[Filename]" placeholder.
		return (node == null ? "[Filename]" : node.toString());
	}

	/**
	 * Gets the tooltip text for this node. Subclasses may override it.
	 *
	 * @param node the FileTreeNode to render
	 * @return the tooltip text to be used
	 */
	protected String getTooltipText(FileTreeNode node)
	{
		return this.getNodeText(node);
	}

	/**
	 * Computes whether or not the specified node should be disabled.
	 *
	 * @param node the FileTreeNode to render
	 * @return true if the node should be disabled
	 */
	protected boolean isNodeDisabled(FileTreeNode node)
	{
		// Follows the filter state, so a hidden node is greyed out.
		return this.isNodeFiltered(node);
	}

	/**
	 * Computes whether or not the specified node should be read-only.
	 *
	 * @param node the FileTreeNode to render
	 * @return true if the node should be read-only
	 */
	protected boolean isNodeReadOnly(FileTreeNode node)
	{
		// Also follows the filter state, so a hidden node's state control is disabled.
		return this.isNodeFiltered(node);
	}

	/**
	 * Computes whether or not the specified node should be filtered.
	 *
	 * @param node the FileTreeNode to render
	 * @return true if the node should be filtered
	 */
	protected final boolean isNodeFiltered(FileTreeNode node)
	{
		return (node == null ? false : node.isHidden());
	}

	/**
	 * Returns a JLabel that renders the size column.
	 *
	 * @param node the FileTreeNode to render
	 * @param font the font to be used for cell text
	 * @return the JLabel used for rendering the node
	 */
	protected final JLabel renderSizeColumn(FileTreeNode node, Font font)
	{
		if (font == null)
		{
			font = DialogResources.defaultFont;
		}

		String text = getSizeText(node);

		textRenderer.setFont(font);
		textRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
		textRenderer.setText(text);

		// Passing null instead of "" keeps an empty tooltip from appearing.
		if ("".equals(text))
		{
			text = null;
		}

		textRenderer.setToolTipText(text);
		return textRenderer;
	}

	/**
	 * Gets the string to be used as the text for this node in the Size column.
	 *
	 * @param node the FileTreeNode to render
	 * @return the text to display in the Size column
	 */
	protected String getSizeText(FileTreeNode node)
	{
		String textData = "";

		// Nodes with children show no size.
		if ((node == null) || node.hasChildren())
		{
			return textData;
		}

		Object obj = node.getUserObject();

		// Only java.io.File user objects get a size; any other object shows blank.
		if ((obj != null) && (obj instanceof File))
		{
			long fileSize = ((File) obj).length();

			if (DEBUG)
			{
				System.out.println("[info][JFileExplorer.FileExplorerTableCellRenderer.getSize] File.length(): " + fileSize);
				
				// Debug output only. Failures of the native lookup are ignored.
				try
				{
					com.ixdaria.ani.util.NativeFile rf;
					rf = FileUtil.getNativeFile(((File) obj).getCanonicalPath(), true);
	
					System.out.println("[info][JFileExplorer.FileExplorerTableCellRenderer.getSize] NativeFile.getActualFileSize(): " + rf.getActualFileSize());
					System.out.println("[info][JFileExplorer.FileExplorerTableCellRenderer.getSize] NativeFile.getSize(): " + rf.getSize());
				}
				catch (Throwable e)
				{
					// ignore this
				}
			}
			
			textData = SizeFormatter.formatSizeByMode(fileSize);
			
			if (DEBUG)
			{
				System.out.println("[info][JFileExplorer.FileExplorerTableCellRenderer.getSize] StringFormatUtil.toSizeString(): " + textData );
			}
		}

		return textData;
	}

	/**
	 * Returns a JLabel that renders the date column.
	 *
	 * @param node the FileTreeNode to render
	 * @param font the font to be used for cell text
	 * @return the JLabel used for rendering the node
	 */
	protected final JLabel renderDateColumn(FileTreeNode node, Font font)
	{
		if (font == null)
		{
			font = DialogResources.defaultFont;
		}

		String text = getDateText(node);

		textRenderer.setFont(font);
		textRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		textRenderer.setText(text);

		if ("".equals(text))
		{
			text = null;
		}

		textRenderer.setToolTipText(text);
		return textRenderer;
	}

	/**
	 * Gets the string to be used as the text for this node in the Date Modified column.
	 *
	 * @param node the FileTreeNode to render
	 * @return the text to display in the Date Modified column
	 */
	protected String getDateText(FileTreeNode node)
	{
		String textData = "";

		// Nodes with children show no date.
		if ((node == null) || node.hasChildren())
		{
			return textData;
		}

		Object obj = node.getUserObject();

		// Only java.io.File user objects get a date; any other object shows blank.
		if ((obj != null) && (obj instanceof File))
		{
			long millis = FileIcons.getFileSize((File) obj);
			
			if (DEBUG)
			{
				System.out.println("[info][JFileExplorer.FileExplorerTableCellRenderer.getDateModified] SystemFile.getLastModified(): " + millis);
			}
			
			textData = DateUtil.formatDate(new Date(millis), DialogResources.getDateFormat());
			
			if (DEBUG)
			{
				System.out.println("[info][JFileExplorer.FileExplorerTableCellRenderer.getDateModified] DateUtil.DateToString(): " + textData);
			}
		}

		return textData;
	}
}
