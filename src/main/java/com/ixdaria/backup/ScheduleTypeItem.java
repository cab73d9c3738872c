package com.ixdaria.backup;

/**
 * One entry of a combo box: a key that the code stores (a schedule type, a delta type, a backup
 * set id, a filter id...) and the text shown for it.
 */
public class ScheduleTypeItem implements Callback
{
	private String key;

	private String text;

	public ScheduleTypeItem(String key, String text)
	{
		this.key = key;
		this.text = text;
	}

	/**
	 * An empty item that a running backup's status is told to (Callback); the status then is
	 * its key.
	 */
	public ScheduleTypeItem()
	{
		this(null, null);
	}

	public void onStatus(String status)
	{
		this.key = status;
	}

	public final String getReason()
	{
		return key;
	}

	public final String getKey()
	{
		return key;
	}

	public final String getId()
	{
		return key;
	}

	public final String getValue()
	{
		return key;
	}

	public final String getTypeName()
	{
		return key;
	}

	public final String getText()
	{
		return text;
	}

	public final String getDisplayText()
	{
		return text;
	}

	public final String getDisplayName()
	{
		return text;
	}

	public final void setName(String text)
	{
		this.text = text;
	}

	public String toString()
	{
		return text;
	}

	/**
	 * Returns the index of the first item whose key is the one given, or -1 when none has it.
	 */
	public static int indexOf(ScheduleTypeItem[] items, String key)
	{
		for (int i = 0; i < items.length; i++)
		{
			if (items[i] != null && items[i].key.equals(key))
				return i;
		}
		return -1;
	}

	public static int indexOfKey(ScheduleTypeItem[] items, String key)
	{
		return indexOf(items, key);
	}

	/**
	 * Returns the index of the first item whose text is the one given, or -1 when none has it.
	 */
	public static int indexOfDisplayName(ScheduleTypeItem[] items, String text)
	{
		for (int i = 0; i < items.length; i++)
		{
			if (items[i] != null && items[i].text.equals(text))
				return i;
		}
		return -1;
	}
}
