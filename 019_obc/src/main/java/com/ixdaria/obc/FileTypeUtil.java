/*
 * Static, case-insensitive tests that classify a version string by prefixes and substrings. None
 * of them trims the input, and a null argument fails in toLowerCase.
 */
package com.ixdaria.obc;

import java.util.StringTokenizer;

public class FileTypeUtil
{
	
	private FileTypeUtil()
	{
	}
	
	public static boolean isLinux( String version )
	{
		version = version.toLowerCase();
		boolean isLinux;
		// This is true for a prefix of vmnix or for linux anywhere, so "Red Hat Enterprise Linux"
		// counts.
		if( ( version.startsWith("vmnix") ) || version.indexOf( "linux" ) > -1 )
			isLinux = true;
		else
			isLinux = false;
		return isLinux;
	}
	
	public static boolean isWindows( String version )
	{
		version = version.toLowerCase();
		boolean isWin = false;
		if( version.startsWith( "win" ) )
			isWin = true;
		else
			isWin = false;
			
		return isWin;
	}
	
	public static boolean isEsx( String version )
	{
		// ESXi strings are excluded first, so "VMware ESXi 4.0" gives false while "VMware ESX 4.0"
		// gives true.
		if( !isEsxi( version ) )
		{
			if( version.toLowerCase().indexOf( "esx" ) > -1 )
			{
				return true;
			}
		}

		return false;
	}
	
	public static boolean isEsxi( String version )
	{
		version = version.toLowerCase();
		boolean isEsxi = false;
		
		if( version.indexOf( "esxi" ) > -1 )
			isEsxi = true;
		else
		{
			// Without the literal esxi, a space-separated token containing esx plus a different
			// token containing 3i also qualifies, as in "ESX Server 3i". Because of the else-if, a
			// single token such as "esx3i" sets only hasEsx.
			StringTokenizer st = new StringTokenizer( version, " " );
			boolean hasEsx = false;
			boolean has3I = false;
			while( st.hasMoreTokens() )
			{
				String token = st.nextToken();
				if( token.indexOf( "esx" ) > -1 )
					hasEsx = true;
				else if( token.indexOf( "3i" ) > -1 )
					has3I = true;
			}
		
			isEsxi = hasEsx && has3I;
		}
	
		return isEsxi;
	}
	
	public static boolean isVmwareServer2( String version )
	{
		version = version.toLowerCase();
		boolean isVmwareServer2 = false;
		
		if( version.startsWith( "vmware server 2" ) )
			isVmwareServer2 = true;
	
		return isVmwareServer2;
	}
}
