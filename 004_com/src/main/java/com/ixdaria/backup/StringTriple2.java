/*
 * Holds three strings set at construction and returns each through a getter; any of them may be
 * null.
 */
package com.ixdaria.backup;

public class StringTriple2
{
	private String first;
	private String second;
	private String third;

	public StringTriple2( String f, String s, String t)
	{
		first  = f;
		second = s;
		third  = t;
	}

	public final String getFirst()
	{
		return first;
	}

	public final String getSecond()
	{
		return second;
	}

	public final String getThird()
	{
		return third;
	}
}
