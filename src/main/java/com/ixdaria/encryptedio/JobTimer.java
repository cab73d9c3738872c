package com.ixdaria.encryptedio;

import com.ixdaria.obc.core.ObcLog;

/**
 * Times a VM backup job: started when the job starts, it logs how long the job took when the job
 * ends.
 */
public class JobTimer
{
	private static long startTime;

	public static void start()
	{
		startTime = System.currentTimeMillis();
	}

	public static void stop()
	{
		ObcLog.log("JobTimer", "Backup took " + (System.currentTimeMillis() - startTime) + " ms");
	}
}
