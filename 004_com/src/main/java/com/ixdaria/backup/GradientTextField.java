/*
 * Swing text field that paints its own background: a vertical gradient, or one flat colour while
 * disabled. While enabled and hovered it adds an outline, and then JTextField paints the text on
 * top. Its preferred height is pinned to fixedHeight. The field passes itself to a
 * TextFieldMouseListener, and hovered is read during painting; setEnabled clears hovered on every
 * real state change.
 */
package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class GradientTextField extends JTextField 
{
	protected int fixedHeight = 19;
	protected boolean hovered = false;

	protected Color borderColor = ColorUtil.fromHex("B1B1B1");
	protected Color highlightColor = ColorUtil.fromHex("D3D3D3");
	protected Color focusBorderColor = ColorUtil.fromHex("6FCCDD");

	protected Color gradientTopColor = ColorUtil.fromHex("D8D8D8");
	protected Color gradientBottomColor = Color.white;
	protected Color disabledColor = Color.white;

	protected EmptyBorder textBorder = new TextFieldBorder(this, 2, 4, 2, 4);

	public GradientTextField()
	{
		super();
		initUi();
	}

	public GradientTextField(String text)
	{
		super(text);
		initUi();
	}

	/**
	 * Setup failures are printed rather than thrown, so the field keeps whatever settings were
	 * applied before the failure.
	 */
	private final void initUi()
	{
		try
		{
			initBorderAndFont();
			initMouseListener();
			initColors();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private final void initBorderAndFont()
	{
		setBorder(textBorder);
		setFont(new Font("Dialog", 0, 12));
		// Not opaque, so the base painter skips its own background and the gradient stays visible.
		setOpaque(false);
	}

	private final void initMouseListener()
	{
		addMouseListener(new TextFieldMouseListener(this));
	}

	private final void initColors()
	{
		setForeground(Color.black);
		setDisabledTextColor(ColorUtil.fromHex("A0A0A0"));
		setSelectedTextColor(Color.white);
		setSelectionColor(ColorUtil.fromHex("0C4A7E"));
	}

	/**
	 * Keeps JTextField's preferred width but forces the height to fixedHeight, 19 by default.
	 */
	public final Dimension getPreferredSize()
	{
		Dimension size = super.getPreferredSize();
		size.height = fixedHeight;

		return size;
	}

	protected final void paintComponent(Graphics g)
	{
		Rectangle r = getBounds();
		boolean enabled = isEnabled();

		Paint storedPaint;
		Graphics2D g2 = (Graphics2D) g;

		storedPaint = g2.getPaint();

		Color topColor = gradientTopColor;
		Color bottomColor = gradientBottomColor;
		if (!enabled)
		{
			topColor = disabledColor;
			bottomColor = disabledColor;
		}

		// The gradient runs from y=1 to fixedHeight-2, that is 17 by default. Being acyclic, it
		// fills anything below that point in bottomColor when the field is taller.
		g2.setPaint(new GradientPaint(1, 1, topColor, 1, fixedHeight - 2, bottomColor, false));
		g2.fillRect(1, 1, r.width - 2, r.height - 2);
		g2.setPaint(storedPaint);
		
		if (enabled)
		{
			if (hovered)
			{
				Color tmp = g.getColor();
				g.setColor(focusBorderColor);
				g.drawRect(1, 1, r.width - 3, r.height - 3);
				g.setColor(tmp);
			}
		}
		super.paintComponent(g);
	}

	/**
	 * Calls that don't change the state are ignored, so hovered is reset only on a real change.
	 */
	public final void setEnabled(boolean enabled)
	{
		if (enabled == isEnabled())
		{
			return;
		}
		else
		{
			hovered = false;
			super.setEnabled(enabled);
		}
	}
}
