package com.ixdaria.afc.vmware.vddk;

//helpers that map empty strings to the wildcard * and wildcards to empty strings
public class Wildcards
{
	//replace an empty string with "*"
	//else return string as is.
	public static String orWildcard(String vmdkInfoString)
	{
		String oInfo = "";
		
		if ((vmdkInfoString == null) || "".equals(vmdkInfoString))
		{
			oInfo = "*";
		}
		else
		{
			oInfo = vmdkInfoString;
		}
		
		return oInfo;
	}
	
	private static boolean isWildcard(String s)
	{
		return ((s == null) || ("".equals(s)) || ("*".equals(s)));
	}	
	
	//return an empty string unless the passed string matches
	public static String emptyIfPresent(String s)
	{
		String ret = s;
		if ((!"".equals(s)) && (!"".equals(s)))
		{
			ret = "";
		}
		return ret;
	}
	
	//return an empty string if the first is a wildcard
	public static String fieldOrEmpty(String first, String second)
	{
		String val = "";
		if (!isWildcard(first))
		{
			//if first is not a wildcard, then send second back through to be tested.
			val = emptyIfPresent(second);
		}
		
		return val;
	}
}
