package com.ixdaria.encryptedio;

/**
 * An entry of the wizards' backup set lists: the set (or set entry) it stands for, shown under its
 * name. The placeholder shown when there is no set has a null value.
 */
public class BackupSetListItem
{
	private Object value;
	private String name;

	public BackupSetListItem(Object value, String name)
	{
		this.value = value;
		this.name = name;
	}

	public Object getValue()
	{
		return value;
	}

	public Object getItem()
	{
		return value;
	}

	public String toString()
	{
		return name;
	}
}
