package com.ixdaria.vmhost;

/**
 * A date (yyyy-MM-dd, or "Current") on which backup jobs of a set ran. Equal when the dates are.
 */
public class BackupDate
{
	private final String date;

	public BackupDate(String date)
	{
		this.date = date;
	}

	public String getDate()
	{
		return date;
	}

	public boolean equals(Object o)
	{
		return o instanceof BackupDate && date.equals(((BackupDate) o).date);
	}

	public int hashCode()
	{
		return date.hashCode();
	}

	public String toString()
	{
		return date;
	}
}
