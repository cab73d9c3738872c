package com.ixdaria.obc.core;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Trace of the server actions a client starts, printed only when debugging.
 */
public class ActionLog
{
	public static final boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.ActionLog.debug"));

	public static void log(String action, String detail)
	{
		if (!DEBUG) return;
		String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
		System.out.println("[" + time + "][" + action + "] " + detail);
	}
}
