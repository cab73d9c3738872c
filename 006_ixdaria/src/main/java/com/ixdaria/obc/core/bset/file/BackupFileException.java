/*
 * Checked exception for backup file errors, with a helper that turns any throwable into log text:
 * a full stack trace when AppLog.debug is set, otherwise a one-line cause chain.
 */
package com.ixdaria.obc.core.bset.file;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@SuppressWarnings("serial")
public class BackupFileException extends Exception
{
	public BackupFileException(String message)
	{
		super(message);
	}

	public BackupFileException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public static String stackTraceText(Throwable t)
	{
		if (com.ixdaria.obc.core.AppLog.debug)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream(8 * 1024);
			PrintStream writer = new PrintStream(baos);
			try
			{
				t.printStackTrace(writer);
			}
			finally
			{
				writer.close();
			}
			return(baos.toString());
		}
		else
		{
			Throwable curT = t;
			StringBuffer buf = new StringBuffer(1024);
			while (true)
			{
				if (curT != t)
				{
					buf.append(", caused by ");
				}
				// Each link in the chain is written as "[class name] message", so an IOException
				// caused by an EOFException gives "[java.io.IOException] a, caused by
				// [java.io.EOFException] b".
				buf.append("[").append(curT.getClass().getName()).append("] ").append(curT.getMessage());
				if ((curT = curT.getCause()) == null)
				{
					break;
				}
			}
			return(buf.toString());
		}
	}
}
