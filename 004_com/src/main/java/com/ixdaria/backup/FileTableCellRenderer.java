package com.ixdaria.backup;

import com.ixdaria.obc.ui.FontDefaults;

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

/**
 * <b>Description: </b> Table cell renderer for the file name, size and date columns of a tree node
 */
public class FileTableCellRenderer
extends BaseTableRenderer
implements TableCellRenderer
{
	Component spacer = Box.createHorizontalStrut(16);

	/** Create a default label which you can customise later */
	HeightLabel fallbackLabel = new HeightLabel("[Filename]");

	/**
	 * Function: Class Constructor
	 *           Default constructor
	 */
	public FileTableCellRenderer()
	{
		super();

		// Initial all components and add into renderer
		try
		{
			initLayout();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Function: initLayout()
	 *           Prepare and initial all the component on the renderer
	 */
	private final void initLayout()
	{
		container.add(spacer, BorderLayout.WEST);
	}

	/**
	 * Function: getTableCellRendererComponent()
	 *           Implement the Interface TableCellRenderer method
	 * @param table Reference table of cell
	 * @param value Current node object associated to the cell
	 * @param isSelected Current select state of the particular Object
	 * @param hasFocus Flag of focus state in this Object
	 * @param row Row of current table cell
	 * @param column Column of current table cell
	 * @return Reference Component of the table cell
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		JComponent component = null;

		// Check if passing node is appropriate
		if (value instanceof BaseTreeNode)
		{
			Font font = (table == null ? FontDefaults.defaultFont : table.getFont());

			// Create table cell to render
			if (column == 0)
			{
				component = configureFileCell((BaseTreeNode)value, font, hasFocus);
			}
			else if (column == 1)
			{
				component = createSizeLabel((BaseTreeNode)value, font);
			}
			else if (column == 2)
			{
				component = createDateLabel((BaseTreeNode)value, font);
			}
		}

		// Fall back to an empty label
		if (component == null)
		{
			fallbackLabel.setText("");
			fallbackLabel.setToolTipText("");
			component = fallbackLabel;
		}

		return component;
	}

	/**
	 * Function: configureFileCell()
	 *           Render the cell content for file column
	 * @param node File tree node corresponding to the cell
	 * @param font The suggestive new font for node
	 * @param selected Flag of node select state in table
	 */
	protected final BaseTableRenderer configureFileCell(BaseTreeNode node, Font font, boolean selected)
	{
		if (font == null)
		{
			font = FontDefaults.defaultFont;
		}

		String filename = getFileName(node);

		String tooltip = getCellToolTip(node);

		Icon icon = (node == null ? defaultIcon : node.getIcon());

		boolean disableName = isNameDisabled(node);

		boolean disableCheckbox = isCheckDisabled(node);

		boolean isFolder = (node == null ? false : node.isFolder());

		int indentLevel = (node == null ? 0 : node.getIndentLevel());

		if (isFolder)
		{
			spacer.setVisible(false);
			indentPanel.setVisible(true);
			indentPanel.setIndentLevel(indentLevel);
			indentPanel.setEnabled(!disableCheckbox);
		}
		else
		{
			spacer.setVisible(true);
			indentPanel.setVisible(false);
		}

		// set icon label
		iconLabel.setIcon(icon);
		iconLabel.setEnabled(!disableName);

		// nameLabel
		nameLabel.setFont(font);
		nameLabel.setText(filename);
		setToolTipText(tooltip);
		nameLabel.setEnabled(!disableName);
		this.selected = selected;

		return this;
	}

	/**
	 * Function: getFileName()
	 *           Extract file name in the node
	 * @param node File tree node corresponding to the cell
	 * @return Filename within the node
	 */
	protected final String getFileName(BaseTreeNode node)
	{
		return ((node == null) ? "[Filename]" : node.toString());
	}

	/**
	 * Function: getCellToolTip()
	 *           Get the tool tip to be shown for file cell
	 * @param node File tree node corresponding to the cell
	 * @return Tool tip string for the cell
	 */
	protected String getCellToolTip(BaseTreeNode node)
	{
		return getFileName(node);
	}

	/**
	 * Function: isNameDisabled()
	 *           Check if the name label of the node is disabled
	 * @param node File tree node corresponding to the cell
	 * @return Boolean value of the name label of the node
	 */
	protected boolean isNameDisabled(BaseTreeNode node)
	{
		return isNodeHidden(node);
	}

	/**
	 * Function: isCheckDisabled()
	 *           Check if the check box of the node is disabled
	 * @param node File tree node corresponding to the cell
	 * @return Boolean value of the check box of the node
	 */
	protected boolean isCheckDisabled(BaseTreeNode node)
	{
		return isNodeHidden(node);
	}

	/**
	 * Function: isNodeHidden()
	 *           Check if the node to be hidden
	 * @param node File tree node corresponding to the cell
	 * @return Boolean value of the node state
	 */
	protected final boolean isNodeHidden(BaseTreeNode node)
	{
		return (node == null ? false : node.isHidden());
	}

	/**
	 * Function: createSizeLabel()
	 *           Render the cell content for size column
	 * @param node Node to check
	 * @param font The suggestive new font for node
	 * @return A label to render the given cell
	 */
	protected final JLabel createSizeLabel(BaseTreeNode node, Font font)
	{
		if (font == null)
		{
			font = FontDefaults.defaultFont;
		}

		String sizeText = getSizeText(node);

		fallbackLabel.setFont(font);
		fallbackLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		fallbackLabel.setText(sizeText);

		// No tool tip for empty text
		sizeText = ("".equals(sizeText) ? null : sizeText);

		fallbackLabel.setToolTipText(sizeText);

		return fallbackLabel;
	}

	/**
	 * Function: getSizeText()
	 *           Retrieve and format the size text to be shown in size column
	 * @param node Node to check
	 * @return File size string in desired format
	 */
	protected String getSizeText(BaseTreeNode node)
	{
		String sizeText = "";
		Object uobj = null;

		if (node != null && !node.isPlaceholder())
		{
			uobj = node.getUserObject();

			if (uobj != null && uobj instanceof File)
			{
				sizeText = DateFormatter.formatSize(((File)uobj).length());
			}
		}

		return sizeText;
	}

	/**
	 * Function: createDateLabel()
	 *           Render the cell content for date column
	 * @param node Node to check
	 * @param font The suggestive new font for node
	 * @return A label to render the given cell
	 */
	protected final JLabel createDateLabel(BaseTreeNode node, Font font)
	{
		if (font == null)
		{
			font = FontDefaults.defaultFont;
		}

		String dateText = getDateText(node);

		fallbackLabel.setFont(font);
		fallbackLabel.setHorizontalAlignment(SwingConstants.CENTER);
		fallbackLabel.setText(dateText);

		// No tool tip for empty text
		dateText = ("".equals(dateText) ? null : dateText);

		fallbackLabel.setToolTipText(dateText);

		return fallbackLabel;
	}

	/**
	 * Function: getDateText()
	 *           Retrieve and format the date text to be shown in date column
	 * @param node Node to check
	 * @return File date string in desired format
	 */
	protected String getDateText(BaseTreeNode node)
	{
		String dateText = "";
		Object uobj = null;

		if (node != null && !node.isPlaceholder())
		{
			uobj = node.getUserObject();

			if (uobj != null && uobj instanceof File)
			{
				long time = FileIcons.getLastModified((File)uobj);
				Date d = new Date(time);
				dateText = DateUtil.formatDate(d, FontDefaults.getDateFormat());
			}
		}

		return dateText;
	}
}
