package com.ixdaria.http;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Prefix of the console log lines of this package.
 */
class Logger {
	
	/**
	 * Returns the current time as "[yyyy/MM/dd HH:mm:ss] ".
	 */
	static String getPrefix() {
		
		return new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss] ").format(new Date());
	}
}
