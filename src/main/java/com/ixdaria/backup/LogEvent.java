package com.ixdaria.backup;

/**
 * One log line for the log listeners. The firing side fills the fields it knows and sets the
 * numbers it does not use to -1; level also carries a progress percentage.
 */
public class LogEvent
{
	public String title;

	public String message;

	public String detail;

	public String details;

	public String source;

	public String path;

	public int level;

	public int code;

	public int type;

	public int progress;

	public int percent;

	public final int getLevel()
	{
		return level;
	}
}
