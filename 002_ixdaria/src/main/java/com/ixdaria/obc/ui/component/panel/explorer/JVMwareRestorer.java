/*
 * Restore panel for VMware backups. It swaps the inherited folder tree for a JVMwareTreeRestorer,
 * reattaches the tree listener, and installs a renderer whose three table columns show name, size
 * and date.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.BorderLayout;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.obc.ui.FontDefaults;
import java.awt.Component;
import java.awt.Font;
import javax.swing.JComponent;
import javax.swing.JTable;

public class JVMwareRestorer extends JFileRestorer
{
	public JVMwareRestorer()
	{
		super();
		initTree();
	}
	
	private void initTree()
	{
	     jFolderPanel.remove(jFolderTreeExplorer);
	     jFolderTreeExplorer = new JVMwareTreeRestorer(); //创建一个新的JVMwareTreeRestorer类来替换JFileTreeRestorer
	     jFolderTreeExplorer.setBorder(null);
	     jFolderPanel.add(jFolderTreeExplorer, BorderLayout.CENTER);
	      
	     jFileTable.setCellRenderer(new VMwareRestorerTableCellRenderer()); //负责右侧FileTable的渲染
	     
	     jFolderTreeExplorer.setTreeListener(this.treeListener);
	}

	/**
	 * Also used by JVMwareDecrypter for its file table. Non-node values and columns past 2 fall
	 * back to the shared label with empty text and tooltip.
	 */
	public static class VMwareRestorerTableCellRenderer extends JFileRestorer.FileRestorerTableCellRenderer {
		protected VMwareRestorerTableCellRenderer() {
			super();
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			JComponent cpt = null;
			if (value instanceof ExplorerNode2) {
				ExplorerNode2 node = (ExplorerNode2) value;
				Font f = (table == null) ? FontDefaults.defaultFont : table.getFont();

				switch (column) {
				case 0:
					cpt = updateCell(node, f, hasFocus);
					break;
				case 1:
					cpt = createSizeLabel(node, f);
					break;
				case 2:
					cpt = createDateLabel(node, f);
					break;
				default:
					break;
				}
			}

			if (cpt == null) {
				jTextOnlyLabel.setText("");
				jTextOnlyLabel.setToolTipText("");
				cpt = jTextOnlyLabel;
			}

			return cpt;
		}

		/**
		 * Sets the mail id as the tooltip on the renderer returned by the inherited setup; a node
		 * without one gets an empty tooltip string.
		 */
		protected ExplorerTreeCellRenderer updateCell(ExplorerNode2 node, Font f, boolean hasFocus) {
			ExplorerTreeCellRenderer renderer = super.updateCell(node, f, hasFocus);
			renderer.setToolTipText(getMailIdText(node));
			return renderer;
		}

		/**
		 * Returns getExMailId() of a FileEntry user object, or an empty string for any other or
		 * null user object.
		 */
		protected String getMailIdText(ExplorerNode2 node) {
			Object userObject = node.getUserObject();
			String mailId = "";
			if ((userObject != null) && (userObject instanceof FileEntry)) {
				mailId = ((FileEntry) userObject).getExMailId();
			}

			return mailId;
		}
	}
}
