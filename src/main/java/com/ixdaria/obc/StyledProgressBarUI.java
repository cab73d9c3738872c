package com.ixdaria.obc;

import java.awt.Color;

import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * The plain look of StyledProgressBar: the progress text is drawn in the bar's textColor over
 * both the filled and the empty part.
 */
class StyledProgressBarUI extends BasicProgressBarUI
{
	private final StyledProgressBar bar;

	StyledProgressBarUI(StyledProgressBar bar)
	{
		this.bar = bar;
	}

	protected final Color getSelectionBackground()
	{
		return bar.textColor;
	}

	protected final Color getSelectionForeground()
	{
		return bar.textColor;
	}
}
