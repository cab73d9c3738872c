package com.ixdaria.obc;

import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * The about dialog's background: a vertical gradient from the dialog's panel colour at the top to
 * its light colour at the bottom, so a theme the dialog applies shows at the next paint.
 */
class ContentPanel3 extends JPanel
{
	private final AboutDialog owner;

	ContentPanel3(AboutDialog owner)
	{
		this.owner = owner;
	}

	protected void paintComponent(Graphics g)
	{
		Graphics2D g2D = (Graphics2D) g;
		g2D.setPaint(new GradientPaint(0, 0, owner.panelColor, 0, getHeight(), owner.lightColor));
		g2D.fillRect(0, 0, getWidth(), getHeight());
		super.paintComponent(g);
	}
}
