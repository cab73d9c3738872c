package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.obc.ui.UiContext;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

public class JLotusExplorer$LotusExplorerTableCellRenderer extends JFileExplorer$FileExplorerTableCellRenderer 
{
	protected JLotusExplorer$LotusExplorerTableCellRenderer()
	{
	}

	/**
	 * Returns a label which contains an icon, label, and the associated
	 * tooltip for the specified explorertree item.
	 * 
	 * @param p The source JTable instance where the component is added
	 * @param value A valid ExplorerTree item whose file name is specified with OS path separator
	 * @return JLabel instance
	 */
	public Component getTableCellRendererComponent(JTable p, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
	{
		// no look/tag/text's style if item is invalid or not an item of the explorertree instance
		JComponent c = null;
		
		if (value instanceof LotusTreeNode)
		{
			LotusTreeNode tn = (LotusTreeNode)value;
			
			Font font = (p == null) ? UiContext.defaultFont : p.getFont();
			
			// Column 0 shows the icon and name, and column 1 the description. Any other column, or
			// a value that is not a LotusTreeNode, gets the blank label.
			if (column == 0)
				c = renderNode(tn, font, hasFocus);
			else if (column == 1)
				c = createTextLabel(tn, font);
		}
		
		if (c == null)
		{
			jTextOnlyLabel.setText("");
			jTextOnlyLabel.setToolTipText(""); //prevent tooltip display on empty space
			c = jTextOnlyLabel;
		}
		
		return c;
	}
	
	protected ExplorerTreeCellRenderer renderNode(ExplorerNode2 node, Font font, boolean hasFocus) 
	{
		super.renderNode(node, font, hasFocus);
		
		// Both colours are set every time because the renderer component is reused across cells.
		// LotusPathFile entries are red.
		if (node == null || !(node.getUserObject() instanceof LotusPathFile))
			jTextLabel.setForeground(Color.BLACK);
		else
			jTextLabel.setForeground(Color.RED);
		
		return this;
	}

	/**
	 * Constructs the description label for the explorer table.
	 * 
	 * @param node The node whose description is shown.
	 * @param font The font used to render the text.
	 * @return The description label.
	 */
	protected JLabel createTextLabel(LotusTreeNode node, Font font) 
	{
		if (font == null)
			font = UiContext.defaultFont;
		
		String value = getDescription(node);
		
		jTextOnlyLabel.setFont(font);
		jTextOnlyLabel.setHorizontalAlignment(SwingConstants.LEFT);
		jTextOnlyLabel.setText(value);
		
		// sets the tooltip
		if ("".equals(value))
			value = null;
		
		jTextOnlyLabel.setToolTipText(value);
		
		return jTextOnlyLabel;
	}
	
	protected String getDescription(LotusTreeNode node)
	{
		String result = "";
		
		if (node != null)
		{
			Object o = node.getUserObject();
			if (o instanceof LotusFile)
			{
				LotusFile file = (LotusFile)o;
				
				result = file.getUserDescription();
				
				// The description "DEFAULT" is shown as blank.
				if ("DEFAULT".equals(result))
					result = "";
			}
		}
		
		return result;
	}
}
