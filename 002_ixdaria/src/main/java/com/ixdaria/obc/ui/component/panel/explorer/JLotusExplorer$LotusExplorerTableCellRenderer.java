package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.obc.ui.FontDefaults;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;

public class JLotusExplorer$LotusExplorerTableCellRenderer extends JFileExplorer$FileExplorerTableCellRenderer
{
	protected JLotusExplorer$LotusExplorerTableCellRenderer()
	{
	}

	public Component getTableCellRendererComponent(JTable paramJTable, Object paramObject, boolean paramBoolean1, boolean paramBoolean2, int paramInt1, int paramInt2)
	{
		Object localObject = null;
		if ((paramObject instanceof LotusTreeNode))
		{
			LotusTreeNode localLotusTreeNode = (LotusTreeNode) paramObject;
			Font localFont = paramJTable == null ? FontDefaults.defaultFont : paramJTable.getFont();
			if (paramInt2 == 0)
			{
				localObject = updateCell(localLotusTreeNode, localFont, paramBoolean2);
			} else if (paramInt2 == 1)
			{
				localObject = renderLabel(localLotusTreeNode, localFont);
			}
		}

		// This covers columns other than 0 and 1 and values that are not Lotus nodes. The shared
		// label is blanked so text from an earlier cell is not left showing.
		if (localObject == null)
		{
			this.jTextOnlyLabel.setText("");
			this.jTextOnlyLabel.setToolTipText("");
			localObject = this.jTextOnlyLabel;
		}

		return (Component) localObject;
	}

	protected ExplorerTreeCellRenderer updateCell(ExplorerNode2 paramExplorerNode2, Font paramFont, boolean paramBoolean)
	{
		super.updateCell(paramExplorerNode2, paramFont, paramBoolean);

		// The colour is set in both branches because the label is reused between cells, so red
		// would otherwise carry over.
		if ((paramExplorerNode2 != null) && ((paramExplorerNode2.getUserObject() instanceof LotusPathFile)))
		{
			this.jTextLabel.setForeground(Color.RED);
		} else
		{
			this.jTextLabel.setForeground(Color.BLACK);
		}

		return this;
	}

	protected JLabel renderLabel(LotusTreeNode paramLotusTreeNode, Font paramFont)
	{
		Font localFont = paramFont == null ? FontDefaults.defaultFont : paramFont;
		String str = getDisplayText(paramLotusTreeNode);
		this.jTextOnlyLabel.setFont(localFont);
		this.jTextOnlyLabel.setHorizontalAlignment(2);
		this.jTextOnlyLabel.setText(str);
		if ("".equals(str))
		{
			// An empty description sets a null tooltip, so no empty tooltip pops up.
			str = null;
		}
		this.jTextOnlyLabel.setToolTipText(str);
		return this.jTextOnlyLabel;
	}

	protected String getDisplayText(LotusTreeNode paramLotusTreeNode)
	{
		String str = "";
		if (paramLotusTreeNode != null)
		{
			Object localObject = paramLotusTreeNode.getUserObject();
			if (!(localObject instanceof LotusFile))
				return str;
			LotusFile localLotusFile = (LotusFile) localObject;
			str = localLotusFile.getUserDescription();
			// A "DEFAULT" description is shown as blank. Anything other than a LotusFile also
			// shows as "".
			if ("DEFAULT".equals(str))
			{
				str = "";
			}

		}

		return str;
	}
}
