/*
 * A JTextField with a fixed preferred height, a ColoredLineBorder padded 2 by 4 pixels, a plain 12
 * point Dialog font and a hover flag. Both constructors run init, which sets these up.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JTextField;

import com.ixdaria.afc.util.ColorUtil;

/**
 * Text field of the settings forms: fixed height, a one pixel line border and a hover flag.
 */
public class TextField extends JTextField
{
	/**
	 * Replaces only the height of the preferred size; the width is still the one JTextField
	 * computes.
	 */
	protected int preferredHeight = 19;

	protected boolean hovered = false;

	protected Color borderColor = ColorUtil.parseColor("B1B1B1");

	protected Color disabledBorderColor = ColorUtil.parseColor("D3D3D3");

	public TextField()
	{
		super();
		init();
	}

	public TextField(String text)
	{
		super(text);
		init();
	}

	private void init()
	{
		setBorder(new ColoredLineBorder(this, 2, 4, 2, 4));
		setFont(new Font("Dialog", Font.PLAIN, 12));
		addMouseListener(new HoverHandler(this));
	}

	public Dimension getPreferredSize()
	{
		Dimension size = super.getPreferredSize();
		size.height = preferredHeight;
		return size;
	}

	public void setEnabled(boolean enabled)
	{
		// Repeats of the current state return early, so hovered is cleared only on a real change.
		if (enabled == isEnabled())
			return;
		// Cleared before the state changes, so a field disabled while under the mouse does not
		// come back hovered.
		hovered = false;
		super.setEnabled(enabled);
	}
}
