package com.ixdaria.backup;

/**
 * One choice of a combo box: the key the code stores and the text shown (see ScheduleTypeItem).
 * A choice made from a key alone shows the key.
 */
public class ChoiceItem extends ScheduleTypeItem
{
	/** The system an IPC request is about, when a job fills the item in as its query. */
	private String systemId = "";

	public ChoiceItem(String key, String text)
	{
		super(key, text);
	}

	public ChoiceItem(String key)
	{
		super(key, key);
	}

	/**
	 * An empty item that a running backup's status is told to (see ScheduleTypeItem).
	 */
	public ChoiceItem()
	{
		super();
	}

	/**
	 * The name of the backup set a running status names.
	 */
	public String getName()
	{
		return getText();
	}

	/**
	 * The key, for choices that name a type (such as an encryption algorithm).
	 */
	public String getType()
	{
		return getKey();
	}

	public String getSystemId()
	{
		return systemId;
	}

	public void setSystemId(String systemId)
	{
		this.systemId = systemId;
	}
}
