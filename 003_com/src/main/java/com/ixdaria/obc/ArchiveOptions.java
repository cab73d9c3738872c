/*
 * Holds four boolean flags that are fixed at construction, since there are no setters, so
 * instances compare and hash by value. equals matches all four flags, and clone builds a new
 * instance with the same flags.
 */
package com.ixdaria.obc;

public class ArchiveOptions
{
	private boolean flagOne;
	private boolean flagTwo;
	private boolean flagThree;
	private boolean flagFour;
	
	public ArchiveOptions()
	{
		this(false, false, false, false);
	}
	
	public ArchiveOptions(boolean b1, boolean b2, boolean b3, boolean b4)
	{
		flagOne = b1;
		flagTwo = b2;
		flagThree = b3;
		flagFour = b4;
	}
	
	public final boolean getFlagOne()
	{
		return flagOne;
	}
	
	public final boolean getFlagTwo()
		{
			return flagTwo;
		}
	
	public final boolean getFlagThree()
	{
		return flagThree;
	}
	
	public final boolean getFlagFour()
	{
		return flagFour;
	}
	
	public final boolean equals(Object o)
	{
		if (o != null && o instanceof ArchiveOptions)
		{
			ArchiveOptions a = (ArchiveOptions) o;
			
			return (flagOne == a.getFlagOne() &&
					flagTwo == a.getFlagTwo() &&
					flagThree == a.getFlagThree() &&
					flagFour == a.getFlagFour());
		}
		else
		{
			return false;
		}
	}

	/**
	 * Packs the flags into the low four bits, one bit each, so all 16 combinations get distinct
	 * codes; for example, flagOne and flagThree set gives 1|4 = 5.
	 */
	public final int hashCode()
	{
		return (flagOne ? 1 : 0) |
				(flagTwo ? 2 : 0) |
				(flagThree ? 4 : 0) |
				(flagFour ? 8 : 0);
	}

	public final String toString()
	{
		return "Archive";
	}
	
	public final Object clone()
	{
		ArchiveOptions ao =
		new ArchiveOptions(flagOne, flagTwo, flagThree, flagFour);
		return ao;
	}
}
// End of File
