package com.ixdaria.obc;

import com.ixdaria.obc.core.res.BasicRes;

/**
 * The messages of the client's screens (see UIRes) under the names some screens read them.
 */
public class Messages
{
	public static final BasicRes res = UIRes.res;
	public static final BasicRes bundle = UIRes.res;
	public static final BasicRes instance = UIRes.res;
}
