package com.ixdaria.obcs;

/**
 * How a per-set scheduler launches its jobs: the log, and the script that starts java in place of
 * a plain "java" (null for none).
 */
public class SchedulerOptions
{
	private LogWriter logger;
	private String scriptName;
	private boolean useSmallHeap;

	public SchedulerOptions(LogWriter logger, String scriptName, boolean useSmallHeap)
	{
		this.logger = logger;
		this.scriptName = scriptName;
		this.useSmallHeap = useSmallHeap;
	}

	public LogWriter getLogger()
	{ return logger; }

	public String getScriptName()
	{ return scriptName; }

	public boolean isUseSmallHeap()
	{ return useSmallHeap; }
}
