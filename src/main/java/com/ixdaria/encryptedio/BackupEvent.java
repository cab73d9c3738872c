package com.ixdaria.encryptedio;

import com.ixdaria.backup.ScheduleTypeItem;

/**
 * One entry of a combo box: the value the code stores and the text shown for it.
 */
public class BackupEvent extends ScheduleTypeItem
{
	/** An entry shown as its value. */
	public BackupEvent(String value)
	{
		this(value, value);
	}

	public BackupEvent(String value, String text)
	{
		super(value, text);
	}

	/** The value, where the entry is the time of a backup. */
	public String getEventTime()
	{
		return getValue();
	}

	/** The value, where the entry is a path. */
	public String getPath()
	{
		return getValue();
	}
}
