package com.ixdaria.backup;

/**
 * A backup job date in a StringEntryList, as its text ("yyyy-MM-dd", or "Current"). Two entries
 * with the same text are equal.
 */
public class DateEntry
{
	private final String text;

	public DateEntry(String text)
	{
		this.text = text;
	}

	public final boolean equals(Object obj)
	{
		return obj instanceof DateEntry && text.equals(((DateEntry) obj).text);
	}

	public final int hashCode()
	{
		return text.hashCode();
	}

	public final String toString()
	{
		return text;
	}
}
