package com.ixdaria.obc.core;

import com.ixdaria.obx.cxp.RdrObc;

/**
 * The redirector's answer for the running session: where the user's backup server is. The
 * session is enabled only while the redirector has given one.
 */
public class CoreSession
{
	private static RdrObc rdrObc = null;

	public static synchronized void setRdrObc(RdrObc ro)
	{
		rdrObc = ro;
	}

	public static synchronized boolean isEnabled()
	{
		return rdrObc != null;
	}
}
