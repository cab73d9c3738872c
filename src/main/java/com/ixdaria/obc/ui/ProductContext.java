package com.ixdaria.obc.ui;

import com.ixdaria.obc.core.JobContext;

/**
 * Keeps the job context the desktop client was started with, for the windows to reach.
 */
public class ProductContext
{
	private static JobContext jobContext;

	public static void initialize(JobContext context)
	{
		jobContext = context;
	}

	public static JobContext getJobContext()
	{
		return jobContext;
	}

	public static JobContext getCurrent()
	{
		return jobContext;
	}

	public static JobContext getProjectInfo()
	{
		return jobContext;
	}

	public static boolean isObm()
	{
		return jobContext.isObm();
	}

	public static boolean isOBM()
	{
		return isObm();
	}
}
