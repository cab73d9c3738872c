/*
 * A BasicVm built from a display name and an absolute name. The display name is passed twice, and
 * empty strings and false fill the other arguments.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.BasicVm;

public class PlaceholderNode extends BasicVm
{
	public PlaceholderNode(String displayName, String absoluteName)
	{
		super(displayName, "", displayName, "", absoluteName, false);
	}
}
