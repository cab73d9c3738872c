/*
 * Turns a backup file's last-modified text into a Date, returning null for a null file, a blank or
 * non-numeric value, or zero. Values above 19700000000000000 are parsed as a yyyyMMddHHmmssSSS
 * timestamp. Anything else, or a value DateFormatter.parse returns null for, is taken as epoch
 * milliseconds.
 */
package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import java.util.Date;

import com.ixdaria.afc.util.DateFormatter;

public class MailDateResolver implements FileDateProvider
{
    public static Date parseLastModified(BackupFile bf)
    {
    	if(bf == null)
    	{
    		return null;
    	}
    	
        String s = bf.getLastModified();
        if (s == null || "".equals(s)) {
        	return null;
        }
        
        long last_modified = 0L;
        try { last_modified = Long.parseLong(s); } catch (Exception ex) {
        	return null;
        }
        
        if (last_modified == 0L) // No last modified date
        {
        	return null;
        }
        
        Date d = null;
        // Large values are yyyyMMddHHmmssSSS timestamps rather than epoch milliseconds
        if (last_modified > 19700000000000000L)
        {
            d = DateFormatter.parse(s, "yyyyMMddHHmmssSSS");
        }
        if (d == null)
        {
            d = new Date(last_modified);
        }
        return d;
    }
}
