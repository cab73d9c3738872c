/*
 * Task that queries the trial-check URL, preparing the login first when the context isn't ready. A
 * first line equal to the fixed OK reply sets replyOk. Otherwise the stream is reopened and parsed
 * by RdrObc, and a parsed reply copies protocol, host and port into the seed entry before setting
 * replyOk. run prints and swallows any exception, so callers read isReplyOk and getReader
 * afterwards.
 */
package com.ixdaria.obc;

import com.ixdaria.obx.reader.RdrObc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ReplyFetcher extends BackupTask
{
	private boolean replyOk = false;
	private RdrObc reader = null;

	public ReplyFetcher(BackupContext aJob)
	{
		super(aJob);
	}

	final public void checkServer() throws IOException
	{
		if (!context.isReady())
		{
			LoginHelper.prepare(context, null, null);
		}

		TrialCheckUrl pa = new TrialCheckUrl(context);

		InputStream reply = pa.openStream();

		try
		{
			BufferedReader xml = new BufferedReader(new InputStreamReader(reply));
	
			String msg;
	
			msg = xml.readLine();
	
			if ("<Reply><OK/></Reply>".equals(msg))
			{
				replyOk = true;
			}
			else
			{
				// Not a plain OK reply: reopen and parse it as a redirect
				reply.close();
	
				// Reopened because readLine has already consumed part of the first stream.
				reply = pa.openStream();
	
				try
				{
					reader = RdrObc.getNewInstance(reply);
	
					if (reader != null)
					{
						String protocol = reader.getProtocol();
						String host = reader.getHostname();
						// The port number is stored as the seed entry's path string.
						String path = Long.toString(reader.getPort());
	
						SeedEntry se = context.getSeedEntry();
						se.setProtocol(protocol);
						se.setHost(host);
						se.setPath(path);
	
						replyOk = true;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		finally
		{
			// Closes whichever stream is current; in the reopen branch the first one was closed
			// already.
			reply.close();
		}
	}

	final public void run()
	{
		try
		{
			checkServer();
		}
		catch (Exception fnf)
		{
			fnf.printStackTrace(System.err);
		}
	}
	
	final public boolean isReplyOk()
	{
		return replyOk;
	}

	final public RdrObc getReader()
	{
		return reader;
	}
}
