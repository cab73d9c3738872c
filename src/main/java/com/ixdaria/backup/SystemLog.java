package com.ixdaria.backup;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * The client's system log: a job sets it up once before it reports.
 */
public class SystemLog
{
	private static boolean initialized = false;

	public static synchronized void init()
	{
		if (initialized)
			return;
		initialized = true;
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements())
			BasicConfigurator.configure();
	}
}
