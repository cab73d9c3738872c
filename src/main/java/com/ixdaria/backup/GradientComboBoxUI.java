package com.ixdaria.backup;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.plaf.basic.BasicComboBoxUI;

/**
 * The UI of a GradientComboBox: paints no background behind the current value, so the gradient
 * the box paints itself shows through.
 */
public class GradientComboBoxUI extends BasicComboBoxUI
{
	public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus)
	{
	}
}
