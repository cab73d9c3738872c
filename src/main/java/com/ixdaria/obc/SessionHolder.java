package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;

/**
 * The desktop's current session: the application context made last (null before login).
 * The other getters return the same context under the names callers use.
 */
public class SessionHolder
{
	public static AppContext getCurrent()
	{
		return AppContext.getInstance();
	}

	public static AppContext getContext()
	{
		return getCurrent();
	}

	public static AppContext getAppContext()
	{
		return getCurrent();
	}

	public static AppContext current()
	{
		return getCurrent();
	}

	/**
	 * The name of the edition's copy of a settings file, e.g. "acb.lookandfeel.xml".
	 */
	public static String getFileName(String name)
	{
		return ServerMode.addPrefix(name);
	}
}
