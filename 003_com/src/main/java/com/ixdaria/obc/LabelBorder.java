/*
 * Empty border that paints a one-pixel outline with the corners left open in the renderer's
 * highlight color, but only while the renderer is selected.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

class LabelBorder extends EmptyBorder
{
	private final FileTreeCellRenderer config;
	
	LabelBorder(FileTreeCellRenderer config, int top, int left, int bottom, int right)
	{
		super(top, left, bottom, right);

		this.config = config;
	}

	public final void paintBorder(Component component, Graphics g, int x, int y, int width, int height)
	{
		if(!this.config.selected)
		{
			return;
		}
		
		if(component instanceof JLabel)
		{
			FontMetrics metrics = g.getFontMetrics(component.getFont());
			String text = ((JLabel)component).getText();
			// For a label, the outline shrinks to the text width plus the left and right insets.
			// For example, with insets of 2 and 2 and text 50 wide, a width of 100 becomes 54.
			int strWidth = this.left + metrics.stringWidth(text) + this.right;
			
			width = strWidth < width ? strWidth: width;
		}

		Color color = g.getColor();				
		// The origin is moved to x, y for drawing and then moved back, and the original color is
		// restored, so the Graphics is left as it was found.
		g.translate(x, y);
		g.setColor(this.config.highlightColor);
		
		g.drawLine(1, 0, width - 2, 0);
		g.drawLine(0, 1, 0, height - 2);
		g.drawLine(1, height - 1, width - 2, height - 1);
		g.drawLine(width - 1, 1, width - 1, height - 2);

		g.translate(-x, -y);		
		g.setColor(color);
	}
}
