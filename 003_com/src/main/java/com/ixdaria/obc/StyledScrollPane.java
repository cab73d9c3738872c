/*
 * Scroll pane that installs its own StyledScrollBar pair and a ColorFrameBorder, turns opacity off
 * and paints its own background. When enabled it fills with backgroundColor and when disabled with
 * white, covering the area inside the border insets before normal painting runs.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class StyledScrollPane extends JScrollPane
{
	/**
	 * Arguments 0 and 1 match Adjustable.HORIZONTAL and VERTICAL, and each bar is installed
	 * through the matching setter.
	 */
	protected StyledScrollBar horizontalScrollBar = new StyledScrollBar(0);

	protected StyledScrollBar verticalScrollBar = new StyledScrollBar(1);

	protected Color backgroundColor = ColorUtil.parseColor("D8D7D6");

	protected Color disabledColor = Color.white;

	protected Color borderColor = ColorUtil.parseColor("B1B1B1");

	EmptyBorder emptyBorder = new ColorFrameBorder(this, 1, 1, 1, 1);

	public StyledScrollPane()
	{
		initialize();
	}

	public StyledScrollPane(Component view, int vsbPolicy, int hsbPolicy)
	{
		super(view, vsbPolicy, hsbPolicy);

		initialize();
	}

	private final void initialize()
	{
		try
		{
			setupScrollBars();

			initColors();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private final void setupScrollBars()
	{
		setHorizontalScrollBar(this.horizontalScrollBar);
		setVerticalScrollBar(this.verticalScrollBar);

		setBorder(this.emptyBorder);

		// Left non-opaque because paint fills the background itself.
		setOpaque(false);
	}

	private final void initColors()
	{
		this.backgroundColor = ColorUtil.parseColor("D8D7D6");
		this.disabledColor = Color.white;
	}

	public final void paint(Graphics g)
	{
		// The caller's colour is restored before super.paint, so the children paint with the
		// Graphics colour they were handed.
		Color oldBackgroundColor = g.getColor();

		// Bounds start at 0,0 in the pane's own coordinates. For example, a 100x50 pane with
		// 1-pixel insets on every side is filled as 98x48 starting at 1,1.
		Rectangle bounds = new Rectangle(getSize());
		int x = bounds.x;
		int y = bounds.y;
		int width = bounds.width;
		int height = bounds.height;

		Border border = getBorder();
		if (border != null)
		{
			Insets insets = border.getBorderInsets(this);
			x += insets.left;
			y += insets.top;
			width -= insets.left + insets.right;
			height -= insets.top + insets.bottom;
		}

		if (isEnabled())
		{
			g.setColor(this.backgroundColor);
		}
		else
		{
			g.setColor(this.disabledColor);
		}

		g.fillRect(x, y, width, height);

		g.setColor(oldBackgroundColor);
		super.paint(g);
	}
}
