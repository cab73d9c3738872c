/*
 * Keeps the title and icon in a private Border set by the constructor; the setters write into that
 * border and repaint, so the panel's border must stay a TitleLineBorder or their cast throws
 * ClassCastException. The border reserves the title row plus the gap as its top inset and the gap
 * alone on the other sides, and paints the row itself.
 */
package com.ixdaria.afc.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * A panel under a title line: the icon, the title and a line to the right edge, then the content
 * with a gap. Either the title or the icon may be null.
 */
public class JDefaultTitledLineBorderPanel extends JPanel
{
	public JDefaultTitledLineBorderPanel(String title)
	{
		this(title, null);
	}

	public JDefaultTitledLineBorderPanel(String title, Icon icon)
	{
		this(title, icon, 6);
	}

	public JDefaultTitledLineBorderPanel(String title, Icon icon, int gap)
	{
		super();
		setBorder(new TitleLineBorder(title, icon, gap));
	}

	public void setTitle(String title)
	{
		((TitleLineBorder) getBorder()).title = title;
		repaint();
	}

	public void setTitleText(String title)
	{
		setTitle(title);
	}

	public void setLabelText(String title)
	{
		setTitle(title);
	}

	public void setHeading(String title)
	{
		setTitle(title);
	}

	public void setLabelIcon(Icon icon)
	{
		((TitleLineBorder) getBorder()).icon = icon;
		repaint();
	}

	private static class TitleLineBorder implements Border
	{
		private String title;
		private Icon icon;
		private final int gap;

		TitleLineBorder(String title, Icon icon, int gap)
		{
			this.title = title;
			this.icon = icon;
			this.gap = gap;
		}

		private int titleHeight(Component c)
		{
			int h = c.getFontMetrics(c.getFont()).getHeight();
			// The row is as tall as the taller of the font line and the icon, e.g. a font line of
			// 16 and an icon of 20 give 20.
			return icon == null ? h : Math.max(h, icon.getIconHeight());
		}

		public Insets getBorderInsets(Component c)
		{
			return new Insets(titleHeight(c) + gap, gap, gap, gap);
		}

		public boolean isBorderOpaque()
		{
			return false;
		}

		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
		{
			int h = titleHeight(c);
			int tx = x;
			if (icon != null)
			{
				// Centers the icon in the row; with a row of 20 and an icon of 16 it starts 2
				// pixels down.
				icon.paintIcon(c, g, tx, y + (h - icon.getIconHeight()) / 2);
				tx += icon.getIconWidth() + 4;
			}
			if (title != null)
			{
				FontMetrics fm = g.getFontMetrics(c.getFont());
				g.setFont(c.getFont());
				g.setColor(c.isEnabled() ? c.getForeground() : Color.gray);
				// Centers the text line in the row and then adds the ascent, since drawString
				// takes the baseline.
				g.drawString(title, tx, y + (h - fm.getHeight()) / 2 + fm.getAscent());
				tx += fm.stringWidth(title) + 4;
			}
			g.setColor(Color.lightGray);
			g.drawLine(tx, y + h / 2, x + width - 1, y + h / 2);
		}
	}
}
