package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MSVMManager;

import java.awt.Color;
import java.awt.Font;

public class JMSVMTreeExplorer$MSVMExplorerTreeCellRenderer extends ExplorerTreeCellRenderer
	{
		protected JMSVMTreeExplorer$MSVMExplorerTreeCellRenderer()
		{
			super();
		}

		protected ExplorerTreeCellRenderer updateCell(ExplorerNode2 node, Font font, boolean isVisible)
		{
			super.updateCell(node, font, isVisible);

			// A null node gets black text and no tooltip.
			Object userObj = node != null ? node.getUserObject() : null;

			// Node types listed in JMSVMTreeExplorer.isNodeType are shown in red, all others in black
			jTextLabel.setForeground(userObj != null && JMSVMTreeExplorer.isNodeType(userObj) ? Color.RED : Color.BLACK);

			String tip = null;
			if (userObj != null && userObj instanceof MSVMManager.Node)
			{
				tip = ((MSVMManager.Node)userObj).getID();
			}
			
			// An ID made only of whitespace gives no tooltip. Any other ID, null included, is used
			// as it stands.
			setToolTipText(tip == null || tip.trim().length() > 0 ? tip : null);

			return this;
		}
	}
