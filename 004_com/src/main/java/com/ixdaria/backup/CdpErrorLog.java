/*
 * Handles the server's reply to a continuous-data-protection error-log upload and names the local
 * log file. handleReply reads only the first line of the response and closes the stream before
 * checking it. An OK reply does nothing, and a user-not-exist reply fires a stop-by-delete event.
 * Any other reply, and any I/O failure, is logged as a server error.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CdpErrorLog extends AbstractLogCommand
{
	public CdpErrorLog(String sid, String pass, String en, String c, String path, ObcConfig ctx)
	{
		super(sid, pass, en, c, path, ctx);
	}

	public final void handleReply(BackupSetEvent event)
	{
		try
		{
			InputStream in = getResponseStream();
			BufferedReader reader;
			String line;

			try
			{
				reader = new BufferedReader(new InputStreamReader(in));
				line = reader.readLine();
			}
			finally
			{
				in.close();
			}

			if ("<Reply><OK/></Reply>".equals(line))
			{
				return;
			}
			else if ("<ROOT><USER ERROR=\"USER_NOT_EXIST\"/></ROOT>".equals(line))
			{
				event.fireStopByDeleteUserEvent("");
				return;
			}

			// Reached for every other reply, including a null line when the response is empty.
			ObcConfig.getRes().logMessage("BS_LOG_SERVER_ERROR", line);
		}
		catch (IOException e)
		{
			ObcConfig.getRes().logMessage("BS_LOG_SERVER_ERROR", e.getMessage());
		}
	}

	public final String getLogFileName()
	{
		// The name is the platform file path, then "CdpLogError.", the file suffix, and finally
		// the current date suffix.
		String name = new StringBuffer().append(config.getPlatform().getFilePath()).append("CdpLogError.").append(AppConstants.FILE_SUFFIX).toString();
		return new StringBuffer().append(name).append(getDateSuffix()).toString();
	}
}
