package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.util.SizeFormatter;
import com.ixdaria.encryptedio.GuestVm;
import com.ixdaria.obc.ui.FontDefaults;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Renders column 0 as the node via the tree renderer, column 1 as the VM's vmx path and column 2
 * as the size. One label is reused for every text cell, so the component is only valid until the
 * next call.
 */
class JVMListExplorer$VMwareExplorerTableCellRenderer extends ExplorerTreeCellRenderer implements TableCellRenderer {
	JIxdariaLabel jTextOnlyLabel = new JIxdariaLabel("[Filename]");
	private final JVMListExplorer listExplorer;

	JVMListExplorer$VMwareExplorerTableCellRenderer(JVMListExplorer explorer) {
		super();
		listExplorer = explorer;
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
				cpt = createTextLabel(f, getDisplayName(node));
				break;
			case 2:
				if (value instanceof VmTreeNode2) {
					VmTreeNode2 pathNode = (VmTreeNode2) value;
					// A background loader starts only when beginLoad returns true. Until it
					// finishes, the size shown is whatever the node holds now.
					if (pathNode.beginLoad()) {
						// load the VM details in the background
						VmInfoLoaderThread infoLoader = new VmInfoLoaderThread(listExplorer, pathNode, row, column);
						infoLoader.start();
					}
				}

				cpt = createSizeLabel(node, f);
				break;
			default:
				break;
			}
		}

		// Values that are not nodes, and unknown columns, render as a blank label.
		if (cpt == null) {
			jTextOnlyLabel.setText("");
			jTextOnlyLabel.setToolTipText("");

			cpt = jTextOnlyLabel;
		}

		return cpt;
	}

	protected ExplorerTreeCellRenderer updateCell(ExplorerNode2 node, Font f, boolean hasFocus) {
		super.updateCell(node, f, hasFocus);
		Object userObject = node == null ? null : node.getUserObject();

		// Path and vmdk nodes are drawn in red, all others in black.
		if (((userObject != null) && (userObject instanceof PathTreeNode)) || (userObject instanceof VmdkFileNode)) {
			jTextLabel.setForeground(new Color(255, 0, 0));
		} else {
			jTextLabel.setForeground(Color.BLACK);
		}

		return this;
	}

	protected JLabel createTextLabel(Font f, String tip) {
		if (f == null) {
			f = FontDefaults.defaultFont;
		}

		jTextOnlyLabel.setFont(f);
		jTextOnlyLabel.setHorizontalAlignment(SwingConstants.LEFT);

		jTextOnlyLabel.setText(tip);

		// An empty text becomes a null tooltip, so no empty tooltip is shown.
		if ("".equals(tip)) {
			tip = null;
		}

		jTextOnlyLabel.setToolTipText(tip);

		return jTextOnlyLabel;
	}

	protected JLabel createSizeLabel(ExplorerNode2 node, Font f) {
		if (f == null) {
			f = FontDefaults.defaultFont;
		}

		String text = getSizeText(node);

		jTextOnlyLabel.setFont(f);
		jTextOnlyLabel.setHorizontalAlignment(SwingConstants.RIGHT);

		jTextOnlyLabel.setText(text);

		if ("".equals(text)) {
			text = null;
		}
		jTextOnlyLabel.setToolTipText(text);

		return jTextOnlyLabel;
	}

	protected String getDisplayName(ExplorerNode2 node) {
		Object userObject = node.getUserObject();
		String name = "";
		if ((userObject != null) && (userObject instanceof GuestVm)) {
			name = ((GuestVm) userObject).getVmxPath();
		}
		return name;
	}

	protected String getSizeText(ExplorerNode2 node) {
		String sizeText = "";
		if (node instanceof VmTreeNode2) {
			long value = ((VmTreeNode2) node).getSize();

			// A size of zero or less is shown as blank.
			if (value > 0) {
				sizeText = SizeFormatter.format(value, 0);
			}
		}

		return sizeText;
	}

}
