package com.ixdaria.backup;

/**
 * A key and the name shown for it, as the application-version lists hold them.
 */
public class Callback extends ScheduleTypeItem
{
	public Callback(String key, String displayName)
	{
		super(key, displayName);
	}
}
