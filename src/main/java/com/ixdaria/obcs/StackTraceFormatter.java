package com.ixdaria.obcs;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A throwable's stack trace as text, for a log line.
 */
public class StackTraceFormatter
{
	public static String format(Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
