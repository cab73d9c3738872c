/*
 * A single-line text field that paints its own vertical gradient background and an optional
 * focus-colored ring, then lets the standard text painting draw on top. Both constructors run the
 * border, font, mouse listener and color setup, and any exception there is printed, leaving the
 * field as far as setup got. The highlighted flag controls the ring and is cleared whenever the
 * enabled state really changes.
 */
package com.ixdaria.obc;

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
	/**
	 * Fixed preferred height in pixels; getPreferredSize keeps the computed width but replaces the
	 * height, and paintComponent ends the gradient at height - 2, which is 17 by default.
	 */
	protected int height = 19;
	protected boolean highlighted = false;
	protected Color borderColor = ColorUtil.fromHex("B1B1B1");
	protected Color lightBorderColor = ColorUtil.fromHex("D3D3D3");
	protected Color focusColor = ColorUtil.fromHex("6FCCDD");
	protected Color topColor = ColorUtil.fromHex("D8D8D8");
	protected Color bottomColor = Color.white;
	protected Color disabledColor = Color.white;
	protected EmptyBorder insetBorder = new TextFieldBorder(this, 2, 4, 2, 4);

	public GradientTextField()
	{
		initComponents();
	}

	public GradientTextField(String text)
	{
		super(text);
		initComponents();
	}

	private final void initComponents()
	{
		try
		{
			setupBorderAndFont();
			addMouseEffects();
			setupColors();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private final void setupBorderAndFont()
	{
		setBorder(insetBorder);
		setFont(new Font("Dialog", Font.PLAIN, 12));
		// Non-opaque so the superclass does not fill the background over the gradient drawn in
		// paintComponent.
		setOpaque(false);
	}

	private final void addMouseEffects()
	{
		addMouseListener(new TextFieldMouseListener(this));
	}

	private final void setupColors()
	{
		setForeground(Color.black);
		setDisabledTextColor(ColorUtil.fromHex("A0A0A0"));
		setSelectedTextColor(Color.white);
		setSelectionColor(ColorUtil.fromHex("0C4A7E"));
	}

	public final Dimension getPreferredSize()
	{
		Dimension dim = super.getPreferredSize();
		dim.height = height;
		return dim;
	}

	protected final void paintComponent(Graphics g)
	{
		Rectangle bounds = getBounds();
		boolean enabled = isEnabled();

		Graphics2D g2 = (Graphics2D)g;
		Paint oldPaint = g2.getPaint();
		Color topCol = topColor;
		Color bottomCol = bottomColor;

		if(!enabled)
		{
			topCol = disabledColor;
			bottomCol = disabledColor;
		}
		// The gradient runs from y = 1 to height - 2 whatever the real bounds are; because it is
		// not cyclic, rows below that point take the bottom color, and a disabled field uses
		// disabledColor at both ends for a flat fill.
		g2.setPaint(new GradientPaint(1.0F, 1.0F, topCol, 1.0F, height - 2, bottomCol, false));
		g2.fillRect(1, 1, bounds.width - 2, bounds.height - 2);
		g2.setPaint(oldPaint);

		// The ring is drawn one pixel inside the edge and only when the field is enabled.
		if((enabled) && (highlighted))
		{
			Color c = g.getColor();
			g.setColor(focusColor);
			g.drawRect(1, 1, bounds.width - 3, bounds.height - 3);
			g.setColor(c);
		}
		super.paintComponent(g);
	}

	public final void setEnabled(boolean b)
	{
		// An unchanged state returns early, so the highlight is reset only on a real change.
		if(b == isEnabled())
		{
			return;
		}

		highlighted = false;
		super.setEnabled(b);
	}
}
