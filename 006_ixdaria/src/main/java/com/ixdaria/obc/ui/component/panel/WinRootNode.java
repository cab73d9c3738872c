/*
 * Explorer root item named by the given string, whose icon is always the system file icon loaded
 * for C:\.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.afc.ui.IconLoader;
import com.ixdaria.obc.ui.component.panel.explorer.ExplorerItem;

import javax.swing.Icon;

public class WinRootNode extends ExplorerItem
{
	public WinRootNode(String s)
	{
		super(s, true);
	}

	public Icon getIcon()
	{
		return IconLoader.getFileIcon("C:\\");
	}
}
