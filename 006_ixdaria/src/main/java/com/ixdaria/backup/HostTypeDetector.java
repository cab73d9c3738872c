/*
 * Classifies a host product string by case-insensitive substring and prefix checks. Each method
 * lowercases its input first, so a null string throws NullPointerException.
 */
package com.ixdaria.backup;

import java.util.StringTokenizer;

public class HostTypeDetector 
{
	private HostTypeDetector()
	{
	}
	
	public static boolean isLinux(String productString)
	{
		String tmp = productString.toLowerCase();
		return tmp.startsWith("vmnix") || tmp.indexOf("linux") > -1;
	}
	
	public static boolean isWindows(String productString)
	{
		String tmp = productString.toLowerCase();
		return tmp.startsWith("win");
	}
	
	public static boolean isEsx(String productString)
	{
		// ESXi takes precedence, so a string matching both returns false here. For example, "esx
		// 3i" counts as ESXi, not ESX.
		if (isEsxi(productString))
			return false;
		
		return productString.toLowerCase().indexOf("esx") > -1;
	}
	
	/**
	 * @return true for VMware ESXi
	 */
	public static boolean isEsxi(String productString)
	{
		String tmp = productString.toLowerCase();
		if (tmp.indexOf("esxi") > -1)
			return true;
		// Without an esxi substring, one space-separated token containing esx plus another
		// containing 3i also counts. A single token like esx3i sets only hasESX, because the else
		// skips its 3i check.
		StringTokenizer t = new StringTokenizer(tmp, " ", false);
		boolean hasESX = false;
		boolean has3i = false;
		while (t.hasMoreTokens())
		{
			String tt = t.nextToken();
			if (tt.indexOf("esx") > -1)
				hasESX = true;
			else
			if (tt.indexOf("3i") > -1)
				has3i = true;
		}
		return hasESX && has3i;
	}

	public static boolean isVmwareServer2(String productString)
	{
		return productString.toLowerCase().startsWith("vmware server 2");
	}
}
