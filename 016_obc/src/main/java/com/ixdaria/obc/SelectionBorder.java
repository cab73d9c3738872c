/*
 * Draws a one-pixel highlight outline, with its four corner pixels left blank, around a cell when
 * the owning renderer is highlighted, using the renderer's highlight color.
 */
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

	SelectionBorder(FileTreeCellRenderer2 panel, int topInset, int leftInset, int bottomInset, int rightInset)
	{
		super(topInset, leftInset, bottomInset, rightInset);
		owner = panel;
	}

	public final void paintBorder(Component component, Graphics g, int x, int y, int width, int height)
    {
            if (!owner.highlighted)
                return;

            if(component instanceof JLabel)
            {
                    FontMetrics metrics = g.getFontMetrics(component.getFont());
                    String text = ((JLabel)component).getText();
                    // For a label the outline is narrowed to its text: insets of 2 and 2 with text
                    // 40 pixels wide give 44, used only if that is less than the given width.
                    int fittedWidth = left + right + metrics.stringWidth(text);
                    width = fittedWidth >= width ? width : fittedWidth;
            }
            Color color = g.getColor();
            g.translate(x, y);
            g.setColor(owner.highlightColor);

            g.drawLine(1, 0, width - 2, 0);
            g.drawLine(0, 1, 0, height - 2);
            g.drawLine(1, height - 1, width - 2, height - 1);
            g.drawLine(width - 1, 1, width - 1, height - 2);

            // Translation and color are restored so later painting is unaffected.
            g.translate(-x, -y);
            g.setColor(color);
    }
}
