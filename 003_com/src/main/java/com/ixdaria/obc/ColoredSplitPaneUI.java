/*
 * Basic split pane UI that replaces the default divider with a CustomSplitDivider built with this
 * UI, and keeps a divider colour parsed from a hex string.
 */
package com.ixdaria.obc;

import java.awt.Color;

import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class ColoredSplitPaneUI extends BasicSplitPaneUI
{
	protected Color dividerColor = ColorUtil.fromHex("CECECE");

	public ColoredSplitPaneUI()
	{
	}

	public final BasicSplitPaneDivider createDefaultDivider()
	{
		return new CustomSplitDivider(this, this);
	}
}
