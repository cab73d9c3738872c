package com.ixdaria.obc;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.plaf.basic.BasicArrowButton;

/**
 * An arrow button of the styled scroll bars and combo boxes: a vertical gradient from white to
 * light grey behind the arrow.
 */
public class GradientArrowButton extends BasicArrowButton
{
	protected Color startColor = Color.white;
	protected Color endColor = ColorUtil.fromHex("D8D8D8");

	public GradientArrowButton(int direction)
	{
		super(direction);
		setOpaque(false);
	}

	public void paint(Graphics graphics)
	{
		Graphics2D g2 = (Graphics2D) graphics;
		Paint oldPaint = g2.getPaint();
		g2.setPaint(new GradientPaint(0.0F, 0.0F, startColor, 0.0F, getHeight(), endColor, false));
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.setPaint(oldPaint);
		paintTriangle(graphics, (getWidth() - 8) / 2, (getHeight() - 8) / 2, 8, getDirection(), isEnabled());
		paintBorder(graphics);
	}
}
