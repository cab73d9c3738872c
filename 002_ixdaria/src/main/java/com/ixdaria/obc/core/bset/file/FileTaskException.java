/*
 * A checked exception that carries a message and an optional cause, with a static helper that
 * turns any throwable into error text for the file tasks' logs.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.obc.core.ObcLog;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class FileTaskException extends Exception
{
    public FileTaskException(String msg)
    {
        super(msg);
    }
    public FileTaskException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
    public static String getErrorDetail(Throwable e)
    {
    	// With debug logging on, the full stack trace is returned.
        if (ObcLog.DEBUG)
        {
            // In debug mode the full stack trace, including causes, is returned as text.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
            PrintStream ps = new PrintStream(bos);
            try 
            {
                e.printStackTrace(ps);
            }
            finally
            {
                // Closing the PrintStream flushes it, so the buffer holds the whole trace before
                // toString reads it.
                ps.close();
            }
            return bos.toString();
        }
        else
        {
            // Walks the cause chain to its end. For example, an IOException caused by an
            // EOFException gives "[java.io.IOException] msg, caused by [java.io.EOFException]
            // msg2", and a null message appears as "null".
            StringBuffer detail = new StringBuffer(1024);
            Throwable curEx = e;
            do
            {
                if (curEx != e)
                {
                    detail.append(", caused by ");
                }
                detail.append("[");
                detail.append(curEx.getClass().getName());
                detail.append("] ");
                detail.append(curEx.getMessage());
            }
            while ((curEx = curEx.getCause()) != null);
            return detail.toString();
        }
    }
}
