package com.ixdaria.obc.ui.component.panel.explorer;

/**
 * Told the path chosen in a restorer; a listener overrides what it needs.
 */
public class PathSelectionAdapter
{
	public void onPathSelected(String selectedPath)
	{
	}
}
