package com.ixdaria.obc;

import com.ixdaria.obc.core.res.BasicRes;

/**
 * UI resources.
 */
public class UIRes extends BasicRes
{

	/** shared UI resource bundle */
	public static final BasicRes res = new BasicRes("ObcUIRes");

	private UIRes()
	{
		super("ObcUIRes");
	}

}
