/*
 * Turns an entry's timestamp text into a Date, giving null for a null entry, empty or non-numeric
 * text, or zero. Large values are parsed as yyyyMMddHHmmssSSS digits; other values, or a parse
 * that yields null, are read as epoch milliseconds.
 */
package com.ixdaria.backup;

import java.util.Date;

public class BackupTimeParser
implements RestoreSetConstants
{
	public static Date toDate(BackupFileEntry entry) {
		Date date = null;

		if (entry == null) {
			return null;
		}

		String time = entry.getTimestampText();
		
		if (time == null || "".equals(time)) {
			return null;
		}

		long timestamp = 0;
		try {
		    timestamp = Long.parseLong(time);
		} catch (Exception ex) {
		    return null;
		}

		if (timestamp == 0) {
		    return null;
		}
        
		/*
		 * Values this large are read as digits in the yyyyMMddHHmmssSSS form
		 * rather than as milliseconds.
		 */
		if (timestamp > 19700000000000000L) {
			date = com.ixdaria.afc.util.DateFormatter.parse(time, "yyyyMMddHHmmssSSS");
		}
				
		if (date == null) {
			date = new Date(timestamp);
		}
		
		return date;
    }
}
