package com.ixdaria.encryptedio;

import java.awt.Color;

import com.ixdaria.backup.ColoredLineBorder;

/**
 * The line border of the explorer and source panels, under the name those panels use.
 */
public class ColoredBorder extends ColoredLineBorder
{
	public ColoredBorder(Color color)
	{
		super(color);
	}

	public ColoredBorder(Color color, int thickness)
	{
		super(color, thickness);
	}
}
