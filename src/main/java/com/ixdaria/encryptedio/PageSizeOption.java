package com.ixdaria.encryptedio;

/**
 * An entry of the explorers' page combo boxes: a number (items a page, or a page number) shown
 * under its label; the number alone when it has none.
 */
public class PageSizeOption
{
	private int value;
	private String label;

	public PageSizeOption(int value)
	{
		this(value, Integer.toString(value));
	}

	public PageSizeOption(int value, String label)
	{
		this.value = value;
		this.label = label;
	}

	public int getValue()
	{
		return value;
	}

	public String toString()
	{
		return label;
	}
}
