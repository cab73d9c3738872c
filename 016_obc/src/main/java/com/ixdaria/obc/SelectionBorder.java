package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

class SelectionBorder extends EmptyBorder
{
	private final FileTreeCellRenderer2 owner;

	SelectionBorder(FileTreeCellRenderer2 panel, int i, int j, int k, int l)
	{
		super(i, j, k, l);
		owner = panel;
	}

	/**
	 * Draws nothing unless the owner is highlighted. Otherwise it draws a one-pixel outline whose
	 * lines stop one pixel short, leaving the corners open.
	 */
	public final void paintBorder(Component component, Graphics g, int i, int j, int k, int l)
    {
            if (!owner.highlighted)
                return;

            if(component instanceof JLabel)
            {
                    FontMetrics fontmetrics = g.getFontMetrics(component.getFont());
                    String s = ((JLabel)component).getText();
                    // On a label the border shrinks to the text width plus the left and right
                    // insets, e.g. insets 2+2 with 40 px of text gives 44 when the label is wider.
                    int i1 = left + right + fontmetrics.stringWidth(s);
                    k = i1 >= k ? k : i1;
            }
            Color color = g.getColor();
            g.translate(i, j);
            g.setColor(owner.highlightColor);

            g.drawLine(1, 0, k - 2, 0);
            g.drawLine(0, 1, 0, l - 2);
            g.drawLine(1, l - 1, k - 2, l - 1);
            g.drawLine(k - 1, 1, k - 1, l - 2);

            // Restores the translation and colour so later painting is unaffected.
            g.translate(-i, -j);
            g.setColor(color);
    }
}
