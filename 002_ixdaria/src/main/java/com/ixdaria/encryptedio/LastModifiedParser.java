package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.DateFormatter;
import java.util.Date;

public class LastModifiedParser implements RestoreConstants
{
	/**
	 * Method to get the last modified date of a file entry.
	 * The stored value is read either as a yyyyMMddHHmmssSSS time stamp or as milliseconds since the epoch.
	 * 
	 * @param file
	 * @return the last modified date, or null if the value is missing, zero or not a number
	 */
	public static Date getLastModifiedDate( FileEntry file )
	{
		Date lastModifiedDate = null;
		long lastModifiedLong = 0;

		if( file == null )
			return null;

		String lastModified = file.getLastModified();

		if( lastModified != null && !"".equals( lastModified ) )
		{
			try
			{
				lastModifiedLong = Long.parseLong( lastModified );
			}
			catch( Exception e )
			{
				// Any value that is not a long, such as "abc", yields null.
				return null;
			}
			if( lastModifiedLong == 0 )
			{
				return null;
			}

			// A yyyyMMddHHmmssSSS value from 1970 on is a 17-digit number above this bound. Epoch
			// milliseconds for realistic times are far below it.
			if( lastModifiedLong > 19700000000000000l )
			{
				// a time stamp in the form yyyyMMddHHmmssSSS
				lastModifiedDate = DateFormatter.parse( lastModified, "yyyyMMddHHmmssSSS" );
			}

			// If the time stamp does not parse, the same number is read as epoch milliseconds.
			if( lastModifiedDate == null )
			{
				// milliseconds since the epoch
				lastModifiedDate = new Date( lastModifiedLong );
			}

			return lastModifiedDate;
		}
		return null;
	}
}
