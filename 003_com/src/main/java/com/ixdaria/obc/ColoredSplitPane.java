/*
 * Split pane that installs a custom UI and a highlight border colored from a fixed hex value;
 * setup errors are printed rather than thrown, so construction still succeeds.
 */
package com.ixdaria.obc;

import java.awt.Color;

import javax.swing.JSplitPane;

public class ColoredSplitPane extends JSplitPane
{
	protected Color color = ColorUtil.fromHex("CECECE");
	ColoredSplitPaneUI ui = new ColoredSplitPaneUI();
	/**
	 * Declared after color, so field initialisation order hands the border the already-set color.
	 */
	HighlightBorder border = new HighlightBorder(color, 1);
	
	public ColoredSplitPane()
	{
		super();
		
		initSplitPane();
	}
	
	private final void initSplitPane()
	{
		try
		{
			applyBorderAndUi();
			refreshColor();
		}catch(Exception e){e.printStackTrace();}
	}
	
	private final void applyBorderAndUi()
	{
		this.setBorder(border);
		this.setUI(ui);
	}

	private final void refreshColor()
	{
		color = ColorUtil.fromHex("CECECE");
		border.setLineColor(color);
	}
}
