package com.ixdaria.backup;

/**
 * A long number a combo box offers, with the text shown for it.
 */
public class LongOption
{
	private final long value;

	private final String text;

	public LongOption(long value, String text)
	{
		this.value = value;
		this.text = text;
	}

	public long getValue()
	{
		return value;
	}

	public String toString()
	{
		return text;
	}

	/**
	 * The index of the option holding value, or -1.
	 */
	public static int indexOf(LongOption[] options, long value)
	{
		for (int i = 0; i < options.length; i++)
		{
			if (options[i].value == value)
			{
				return i;
			}
		}
		return -1;
	}
}
