/*
 * Renders rows of a mail list table from FileTreeNode values. Column 0 shows the sender or
 * recipient with the icon and the expand control, column 1 the subject, column 2 the formatted
 * date, and column 3 the size. Text is shown only for ExchangeMailNode rows whose BackupFile user
 * object has an etype starting with "IPM.Note". Other rows get empty strings. The labels are
 * shared fields that are reconfigured on every call, so each returned component reflects only the
 * latest cell.
 */
package com.ixdaria.obc;

import java.awt.Component;
import java.awt.Font;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;

public class MailCellRenderer extends BaseCellRenderer {

	protected MailCellRenderer() {
	}

	public final Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		JComponent comp = null;
		if (value instanceof FileTreeNode) {
			FileTreeNode node = (FileTreeNode) value;
			Font font = table == null ? DialogResources.defaultFont : table.getFont();
			// A null table falls back to the default dialog font.
			if (column == 0) comp = configureMessageCell((FileTreeNode) value, font, hasFocus);
			else if (column == 1) comp = configureSubjectCell(node, font);
			else if (column == 2) comp = configureDateCell(node, font);
			else if (column == 3) comp = configureSizeCell(node, font);
		}
		// Values that are not FileTreeNode, and columns with no configured cell, get the shared
		// text label with empty text.
		if (comp == null) {
			textLabel.setText("");
			textLabel.setToolTipText("");
			comp = textLabel;
		}
		return comp;
	}

	protected final FileTreeCellRenderer2 configureMessageCell(FileTreeNode node, Font font,
			boolean hasFocus) {
		Font f = font != null ? font : DialogResources.defaultFont;
		String text = getFromText(node);
		String tip = getToolTip(node);
		Icon icon = node == null ? placeholderIcon : node.getIcon();
		boolean isDisabled = isDisabled(node);
		boolean isExpandDisabled = isExpandLocked(node);
		boolean isSelectable = node == null ? false : node.isSelectable();
		int stateFlags = node == null ? 0 : node.getStateFlags();
		// Selectable nodes show the expand button, with their state flags as its level. Other
		// nodes show a spacer in its place so the icons stay aligned.
		if (isSelectable) {
			this.spacer.setVisible(false);
			this.expandButton.setVisible(true);
			this.expandButton.setLevel(stateFlags);
			this.expandButton.setEnabled(!isExpandDisabled);
		} else {
			this.spacer.setVisible(true);
			this.expandButton.setVisible(false);
		}
		this.iconLabel.setIcon(icon);
		this.iconLabel.setEnabled(!isDisabled);
		this.nameLabel.setFont(f);
		this.nameLabel.setText(text);
		this.nameLabel.setToolTipText(tip);
		this.nameLabel.setEnabled(!isDisabled);
		this.highlighted = hasFocus;
		return this;
	}

	protected final JLabel configureSubjectCell(FileTreeNode node, Font font) {
		Font f = font != null ? font : DialogResources.defaultFont;
		String text = getSubjectText(node);
		this.textLabel.setFont(f);
		this.textLabel.setHorizontalAlignment(JLabel.LEFT);
		this.textLabel.setText(text);
		// An empty subject turns into a null tooltip, so Swing shows no tooltip rather than an
		// empty one.
		if ("".equals(text)) text = null;
		this.textLabel.setToolTipText(text);
		return this.textLabel;
	}

	protected final JLabel configureDateCell(FileTreeNode node, Font font) {
		Font f = font != null ? font : DialogResources.defaultFont;
		String text = getDateText(node);
		textLabel.setFont(f);
		textLabel.setHorizontalAlignment(JLabel.LEFT);
		textLabel.setText(text);
		if ("".equals(text)) text = null;
		textLabel.setToolTipText(text);
		return this.textLabel;
	}

	protected String getFromText(FileTreeNode node) {
		String num = "";
		if (!(node instanceof ExchangeMailNode)) return num;
		ExchangeMailNode emailNode = (ExchangeMailNode) node;
		Object uobj = emailNode.getUserObject();
		if (uobj != null && uobj instanceof BackupFile) {
			BackupFile file = (BackupFile) uobj;
			String type = file.getEtype();
			if (type == null || "".equals(type) || !type.startsWith("IPM.Note")) return "";
			// Items of type 52, 57 or 58 show the recipient, and every other item shows the
			// sender. A null address becomes "".
			if (emailNode.itemType == 52
					|| emailNode.itemType == 57
					|| emailNode.itemType == 58) {
				num = file.getEmailTo();
			} else num = file.getEmailFrom();
			num = num == null ? "" : num;
			return num;
		}
		return num;
	}

	protected final String getSubjectText(FileTreeNode node) {
		String text = "";
		Object uobj = node.getUserObject();
		if (uobj != null && uobj instanceof BackupFile) {
			String name = ((BackupFile) uobj).getEmailSubject();
			text = name;
		}
		return text;
	}

	protected String getDateText(FileTreeNode node) {
		String date = "";
		if (!(node instanceof ExchangeMailNode)) return date;
		ExchangeMailNode mailNode = (ExchangeMailNode) node;
		Object obj = mailNode.getUserObject();
		if (obj != null && obj instanceof BackupFile) {
			BackupFile file = (BackupFile) obj;
			String type = file.getEtype();
			if (type == null || "".equals(type) || !type.startsWith("IPM.Note")) return "";
			try {
				if (mailNode.itemType == 52
						|| mailNode.itemType == 57
						|| mailNode.itemType == 58) {
					// The stored date is a millisecond string; a missing or non-numeric one gives "".
					// The same item types pick the sent date, others the received date.
					date = DateUtil.formatDate(new Date(Long.parseLong(file.getEmailMsDate())),
							"EEE M/d/yyyy h:mm a", MessageListPanel.locale);
				} else date = DateUtil.formatDate(new Date(Long.parseLong(file.getEmailMrDate())),
						"EEE M/d/yyyy h:mm a", MessageListPanel.locale);
			} catch (NumberFormatException e) {
				// An unparseable date shows as an empty cell instead of raising an error.
				date = "";
			}
			date = date == null ? "" : date;
			return date;
		}
		return date;
	}

	/**
	 * Returns the node's size string for ExchangeMailNode values and "" for anything else.
	 */
	protected String getToolTipText(FileTreeNode node) {
		String num = "";
		if (node instanceof ExchangeMailNode) {
			num = ((ExchangeMailNode) node).getFileSize();
		}
		return num;
	}
}
