/*
 * Turns a backup entry's last-modified string into a Date, or null when the entry or string is
 * null, empty, non-numeric or zero.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.util.DateFormatter;

import java.util.Date;

public class ModifiedTimeParser implements ModifiedTimeSource
{
	public static Date parseLastModified( BackupFileEntry item )
	{
		Date tmpMDate = null;
		if( item == null )
			return tmpMDate;

		String sLastModified = item.getLastModified();
		
		if( sLastModified == null || "".equals( sLastModified ) )
			return tmpMDate;
		
		long lLastModified = 0;
		try
		{
			lLastModified = Long.parseLong( sLastModified );
		}
		catch( Exception ignored )
		{
			return tmpMDate;
		}
		
		if( lLastModified == 0 )
			return tmpMDate;
		
		// values this large are timestamps written as yyyyMMddHHmmssSSS
		if( lLastModified > 19700000000000000L )
			tmpMDate = DateFormatter.parse( sLastModified, "yyyyMMddHHmmssSSS" );

		// Values at or below the threshold, or ones the pattern parse returns null for, are read
		// as epoch milliseconds, so 1000 means one second after 1970 UTC.
		if( tmpMDate == null )
			tmpMDate = new Date( lLastModified );
		
		return tmpMDate;
	}
}
