package com.ixdaria.backup;

/**
 * A number a combo box offers, with the text shown for it; made with the number only, it shows
 * the number.
 */
public class IntOption
{
	private final int value;

	private final String text;

	public IntOption(int value)
	{
		this(value, Integer.toString(value));
	}

	public IntOption(int value, String text)
	{
		this.value = value;
		this.text = text;
	}

	public int getValue()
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
	public static int indexOf(IntOption[] options, int value)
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
