package com.ixdaria.afc.util;

import java.util.ArrayList;

/**
 * String helpers of the backup tasks.
 */
public class StringTools
{
	/**
	 * The parts of s between the separators, taken literally, empty parts kept: "\\host\share"
	 * split by "\" gives "", "", host, share.
	 */
	public static String[] split( String s, String separator )
	{
		ArrayList parts = new ArrayList();
		int start = 0;
		int idx;
		while ( ( idx = s.indexOf( separator, start ) ) >= 0 )
		{
			parts.add( s.substring( start, idx ) );
			start = idx + separator.length();
		}
		parts.add( s.substring( start ) );
		return (String[])parts.toArray( new String[ parts.size() ] );
	}
}
