package com.ixdaria.obc;

import com.ixdaria.obc.core.res.BasicRes;

/**
 * UI resources.
 */
public class UIRes extends BasicRes
{

	/** shared UI resource bundle */
	public static final BasicRes res = new BasicRes("ObcUIRes");

	/** The same bundle under the names the screens also read it by. */
	public static final BasicRes messages = res;
	public static final BasicRes resources = res;

	private UIRes()
	{
		super("ObcUIRes");
	}

}
