/*
 * Builds and parses pipe-separated entry strings whose fields carry tag prefixes such as key=,
 * trackId= and pntid=.
 */
package com.ixdaria.afc.vmware.vddk;

import com.ixdaria.afc.util.StringUtil;

public class EntryCodec
{
	private static String extractField(String s, String tag)
	{
		// Returns the first token that starts with tag, with the tag removed. When no token
		// matches, or tokenize yields null, the result is empty, so a missing field and an empty
		// field look the same.
		String[] tokelized = StringUtil.tokenize(s, "|");
		if (tokelized != null)
		{
			for (int i = 0; i < tokelized.length; i++)
			{
				String token = tokelized[i];
				if (token.startsWith(tag))
				{
					return StringUtil.removePrefix(token, tag);
				}
			}
		}
		return "";
	}	
		
	public static String buildEntry(String name, String key, String trackId, String type, String disktype, String referenceDisk)
	{
		String ret = "" + name +
					"|" + "key=" + key +
					"|" + "trackId=" + trackId +
	  	 	 	 	"|" + "type=" + type +
	  	 	 	 	"|" + "" + disktype;
		// The pntid field is appended only when there is a reference disk, so an entry without one
		// gives an empty getPntId and parses as a root in Dependency.
		if ((referenceDisk != null) && (!"".equals(referenceDisk)))
		{
			ret += "|pntid=" + referenceDisk;
		}

		return ret;
	}

	public static String asString(String s)
	{
		return "" + s;
	}

	public static boolean isValid(String s)
	{
		return s.startsWith("");
	}
		
	public static String getName(String paddedKey)
	{
		return extractField(paddedKey, "");
	}
	
	public static String getKey(String paddedKey)
	{
		return extractField(paddedKey, "key=");
	}

	public static String getTrackId(String paddedKey)
	{
		return extractField(paddedKey, "trackId=");
	}
	
	public static String getType(String paddedKey)
	{
		return extractField(paddedKey, "");
	}
	
	public static String getPntId(String paddedKey)
	{
		return extractField(paddedKey, "pntid=");
	}
}
