package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.encryptedio.FileEntry;
import java.awt.Component;
import javax.swing.JLabel;
import javax.swing.JTable;

/**
 * The restorer of a Microsoft Exchange mail (MAPI) backup set: its mailboxes are listed and
 * chosen as the files of a file set are; the wizard's MAPI manager (null in an applet) stays with
 * it for the mails' restore.
 */
public class JMSExchangeMailRestorer extends JFileRestorer
{
	protected MAPIExMessageBackupManager mapiManager;

	public JMSExchangeMailRestorer(MAPIExMessageBackupManager mapiManager)
	{
		super();
		this.mapiManager = mapiManager;
	}

	/**
	 * Draws the mails of an Exchange mail folder: the node with the sender (or, in the folders of
	 * sent items, the recipient), then the subject, the date and the size. Other entries are drawn by
	 * name.
	 */
	public static class MSExchangeMailRestorerTableCellRenderer extends JFileRestorer.FileRestorerTableCellRenderer
	{
		/**
		 * The item type of the folder shown; the headers of the table follow it too.
		 */
		protected byte itemType = 0;

		JLabel jCellLabel = new JLabel();

		public MSExchangeMailRestorerTableCellRenderer()
		{
			super();
			jCellLabel.setOpaque(false);
		}

		public void setItemType(byte itemType)
		{
			this.itemType = itemType;
		}

		/**
		 * The text a node is listed under where it is not a mail.
		 */
		protected String getNodeText(ExplorerNode2 node)
		{
			return node == null ? "" : node.toString();
		}

		/**
		 * Sent items (types 52, 57 and 58) show their recipient, other mails their sender.
		 */
		protected String getItemName(ExplorerNode2 node)
		{
			FileEntry entry = getMail(node);
			if (entry == null)
			{
				return getNodeText(node);
			}
			return (itemType == 52 || itemType == 57 || itemType == 58) ? entry.getExMailTo() : entry.getExMailFrom();
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			if (column == 0 || !(value instanceof ExplorerNode2))
			{
				return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
			ExplorerNode2 node = (ExplorerNode2) value;
			FileEntry entry = getMail(node);
			String text = "";
			if (column == 1)
			{
				text = entry == null ? "" : entry.getExMailSubject();
			}
			else if (column == 2 && node instanceof BackupItemNode)
			{
				text = ((BackupItemNode) node).getDateText();
			}
			else if (column == 3 && node instanceof BackupItemNode)
			{
				text = ((BackupItemNode) node).getSizeText();
			}
			jCellLabel.setFont(table == null ? null : table.getFont());
			jCellLabel.setText(text);
			return jCellLabel;
		}

		/**
		 * The entry of a mail node; null for folders and other nodes.
		 */
		private static FileEntry getMail(ExplorerNode2 node)
		{
			Object userObject = node == null ? null : node.getUserObject();
			return (userObject instanceof FileEntry && ((FileEntry) userObject).isFile()) ? (FileEntry) userObject : null;
		}
	}
}
