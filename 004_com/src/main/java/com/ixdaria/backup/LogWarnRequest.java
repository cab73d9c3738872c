/*
 * Server command that builds the LogWarn service URL. In sendLogWarn it reads the server's
 * one-line reply and reports anything other than the OK reply as a log error event on the given
 * BackupSetEvent.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LogWarnRequest extends AbstractServerCommand
{
	public LogWarnRequest(String serverAddress,
		String userId,
		String password,
		String compressionType,
		String otherParam,
		ObcConfig config)
	{
		super(serverAddress, userId, password, compressionType, otherParam, config);
	}

	public String getRequestUrl()
	{
		String uri = new StringBuffer().append(config.getPlatform().getServicePathPrefix())
		   .append("LogWarn.").append(AppConstants.REQUEST_EXT).toString();
		return uri + getQueryString();
	}

	public void sendLogWarn(BackupSetEvent event)
	{
		try
		{
			InputStream in = getResponseStream();
			String reply = null;
			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				reply = reader.readLine();
			}
			finally
			{
				// Closed in finally, so the stream is released even when reading the line fails.
				in.close();
			}

			// Only the first line is compared. An empty response leaves reply null, which does not
			// match and is reported as an error.
			if ("<Reply><OK/></Reply>".equals(reply))
			{
				return;
			}
			else
			{
				String errMsg = ObcConfig.getRes().getMessage("BS_LOG_SERVER_ERROR", reply);
				event.fireLogErrorEvent(errMsg);
			}
		}
		catch (IOException ex)
		{
			String errMsg = ObcConfig.getRes().getMessage("BS_LOG_SERVER_ERROR", ex.getMessage());
			event.fireLogErrorEvent(errMsg);
		}
	}
}
