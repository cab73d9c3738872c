package com.ixdaria.backup;

/**
 * One choice of a combo box: the key the code stores and the text shown (see ScheduleTypeItem).
 * A choice made from a key alone shows the key.
 */
public class ChoiceItem extends ScheduleTypeItem
{
	public ChoiceItem(String key, String text)
	{
		super(key, text);
	}

	public ChoiceItem(String key)
	{
		super(key, key);
	}

	/**
	 * The key, for choices that name a type (such as an encryption algorithm).
	 */
	public String getType()
	{
		return getKey();
	}
}
