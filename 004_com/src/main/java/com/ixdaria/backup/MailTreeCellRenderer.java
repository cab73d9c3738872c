package com.ixdaria.backup;

import com.ixdaria.obc.ui.FontDefaults;
import com.ixdaria.afc.microsoft.MAPINodes;

import java.awt.Component;
import java.awt.Font;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import com.ixdaria.afc.microsoft.MAPINodes$MAPIMailNode;

/**
 * <b>MailTreeCellRenderer</b> renders the table cells of a mail row
 * represented by a <code>MapiTreeNode</code>.
 * @see     MapiTreeNode
 */
public class MailTreeCellRenderer extends FileTableCellRenderer {
	protected MailTreeCellRenderer()
	{
		super();
	}

//------------------------- Implements TableCellRenderer ---------------------------------------------

	/**
	 * Returns the component used for drawing the cell.
	 * <p>
	 * This method is used to configure the renderer
	 * appropriately before drawing.
	 */
	public final Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column)
	{
		// Column 0 shows the tree node, 1 the subject, 2 the date and 3 the size. Any other
		// column, or a value that is not a BaseTreeNode, gets the blank fallback label.
		JComponent component = null;

		if (value instanceof BaseTreeNode)
		{
			// Calls the four cell renderer methods
			BaseTreeNode node = (BaseTreeNode)value;

			Font tableFont = table==null ? FontDefaults.DEFAULT_FONT : table.getFont();

			// Columns 1 and 2 return the shared fallbackLabel, so every call sets its font,
			// alignment, text and tooltip again.
			if      (column == 0) component = renderTreeNode(((BaseTreeNode)value), tableFont, hasFocus);
			else if (column == 1) component = renderSubjectCell(node, tableFont);
			else if (column == 2) component = renderDateCell(node, tableFont);
			else if (column == 3) component = createSizeLabel(node, tableFont);
		}

		// Fallback for default label for null or empty file value
		if (component == null)
		{
			// The tooltip is cleared too, so text left from an earlier cell does not appear here.
			fallbackLabel.setText("");
			fallbackLabel.setToolTipText("");
			component = fallbackLabel;
		}

		return component;
	}

//------------------------- Methods for rendering various table cells --------------------------------
	/**
	 * Gets and renders the data passed to this object during
	 * invocation of its <code>getTableCellRendererComponent</code> method.
	 * @return      this <code>BaseTableRenderer</code> object
	 */
	protected final BaseTableRenderer renderTreeNode(BaseTreeNode node, Font font, boolean selected)
	{
		if (font==null) font = FontDefaults.DEFAULT_FONT;

		String addressText = getAddressText(node);
		String toolTipText = getCellToolTip(node);
		Icon nameIcon      = node==null ? defaultIcon : node.getIcon();

		boolean isNameDisabled  = isNameDisabled(node);
		boolean isCheckDisabled = isCheckDisabled(node);

		boolean isCheckable  = node==null ? false : node.isCheckable();
		int     checkState   = node==null ? 0 : node.getCheckState();

		if (isCheckable)
		{
			spacer.setVisible(false);
			checkBox.setVisible(true);
			checkBox.setCheckState(checkState);
			checkBox.setEnabled(!isCheckDisabled);
		}
		else
		{
			spacer.setVisible(true);
			checkBox.setVisible(false);
		}

		nameLabel.setIcon(nameIcon);
		nameLabel.setEnabled(!isNameDisabled);

		addressLabel.setFont(font);
		addressLabel.setText(addressText);
		addressLabel.setToolTipText(toolTipText);
		addressLabel.setEnabled(!isNameDisabled);

		// This receives the caller's hasFocus value.
		this.selected = selected;

		return this;
	}

	/**
	 * Gets and renders the data passed to this object during
	 * invocation of its <code>getTableCellRendererComponent</code> method.
	 * @return      the label showing the subject
	 */
	protected final JLabel renderSubjectCell(BaseTreeNode node, Font font)
	{
		if (font==null) font = FontDefaults.DEFAULT_FONT;

		String subjectText = getSubjectText(node);

		fallbackLabel.setFont(font);

		fallbackLabel.setHorizontalAlignment(SwingConstants.LEFT);
		fallbackLabel.setText(subjectText);
		// A null tooltip shows nothing, whereas an empty string would still register one.
		if ("".equals(subjectText)) subjectText = null;
		fallbackLabel.setToolTipText(subjectText);

		return fallbackLabel;
	}

	/**
	 * Gets and renders the data passed to this object during
	 * invocation of its <code>getTableCellRendererComponent</code> method.
	 * @return      the label showing the date
	 */
	protected final JLabel renderDateCell(BaseTreeNode node, Font font)
	{
		if (font==null) font = FontDefaults.DEFAULT_FONT;

		String dateText = getDateText2(node);

		fallbackLabel.setFont(font);

		fallbackLabel.setHorizontalAlignment(SwingConstants.LEFT);
		fallbackLabel.setText(dateText);
		if ("".equals(dateText)) dateText = null;
		fallbackLabel.setToolTipText(dateText);

		return fallbackLabel;
	}

	/**
	 * Gets formatted text string in the To or From cell.
	 * @return      formatted text string to be displayed in the To or From cell
	 */
	protected final String getAddressText(BaseTreeNode node)
	{
		String addressText = "";

		if (!(node instanceof MapiTreeNode)) return addressText;
		MapiTreeNode mapiNode = (MapiTreeNode)node;

		Object valueObject = mapiNode.getUserObject();

		if (valueObject==null || !(valueObject instanceof MAPINodes$MAPIMailNode)) return addressText;
		MAPINodes$MAPIMailNode mail = (MAPINodes$MAPIMailNode)valueObject;

		String messageType = mail.getType();
		// Only message types starting with "IPM.Note" get an address; everything else stays blank.
		if (messageType == null || "".equals(messageType) || !messageType.startsWith("IPM.Note")) return addressText;

		// Sort modes 52, 57 and 58 show the recipient; all other modes show the sender.
		// getDateText2 uses the same split for send versus received date.
		if (mapiNode.sortMode == 52 || mapiNode.sortMode == 57 || mapiNode.sortMode == 58) addressText = mail.getTo();
		else addressText = mail.getFrom();

		if (addressText == null) addressText = "";

		return addressText;
	}

	/**
	 * Gets formatted text string in the Subject cell.
	 * @return      formatted text string to be displayed in the Subject cell
	 */
	protected final String getSubjectText(BaseTreeNode node)
	{
		String subjectText = "";

		// Unlike the address and date text, this does not check for a null node or for
		// MapiTreeNode or the message type. The subject may be null.
		Object valueObject = node.getUserObject();

		if (valueObject==null || !(valueObject instanceof MAPINodes$MAPIMailNode)) return subjectText;
		MAPINodes$MAPIMailNode mail = (MAPINodes$MAPIMailNode)valueObject;

		subjectText = mail.getSubject();

		return subjectText;
	}

	/**
	 * Gets formatted text string in the Date cell.
	 * @return      formatted text string to be displayed in the Date cell
	 */
	protected final String getDateText2(BaseTreeNode node)
	{
		String dateText = "";

		if (!(node instanceof MapiTreeNode)) return dateText;
		MapiTreeNode mapiNode = (MapiTreeNode)node;

		Object valueObject = mapiNode.getUserObject();

		if (valueObject==null || !(valueObject instanceof MAPINodes$MAPIMailNode)) return dateText;
		MAPINodes$MAPIMailNode mail = (MAPINodes$MAPIMailNode)valueObject;

		String messageType = mail.getType();
		if (messageType == null || "".equals(messageType) || !messageType.startsWith("IPM.Note")) return dateText;

		if (mapiNode.sortMode == 52 || mapiNode.sortMode == 57 || mapiNode.sortMode == 58) dateText = DateUtil.format(new Date(mail.getSendDate()), "EEE M/d/yyyy h:mm a", LocaleConstants.LOCALE);
		else dateText = DateUtil.format(new Date(mail.getRecDate()), "EEE M/d/yyyy h:mm a", LocaleConstants.LOCALE);

		if (dateText == null) dateText = "";

		return dateText;
	}

	/**
	 * Gets formatted text string in the Size cell.
	 * @return      formatted text string to be displayed in the Size cell
	 */
	protected final String getSizeText(BaseTreeNode node)
	{
		String sizeText = "";

		// Folders and null nodes show an empty size.
		if (node == null || node.isFolder()) return sizeText;

		Object valueObject = node.getUserObject();

		if (!(valueObject instanceof MAPINodes$MAPIMailNode)) return sizeText;
		MAPINodes$MAPIMailNode mail = (MAPINodes$MAPIMailNode)valueObject;

		sizeText = SizeFormatter.format(mail.getSize(), 0);

		return sizeText;
	}
}
