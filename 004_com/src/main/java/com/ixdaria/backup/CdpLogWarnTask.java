/*
 * Sends the CDP warning-log request through the inherited sendRequest, reads one reply line and
 * turns it into events on the given BackupSetEvent: nothing for an OK reply, a
 * stop-by-deleted-user event when the server reports that the user does not exist, and a log error
 * otherwise.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class sends the CDP warning log request to the server and reports the reply
 */
public class CdpLogWarnTask extends LogWarnRequest
{
	public CdpLogWarnTask(String jobName, String endTime,
			String startTime, String jobType, String keyword, ObcConfig backupConfig)
	{
		super(jobName, endTime, startTime,jobType, keyword, backupConfig);
	}

	public final void sendLogWarn(BackupSetEvent event)
	{
		try
		{
			InputStream in = sendRequest();
			String result;

			try
			{
				result = new BufferedReader( new InputStreamReader( in ) ).readLine();
			}
			finally
			{
				// Closing in finally frees the stream even when readLine throws.
				in.close();
			}

			if ( "<Reply><OK/></Reply>".equals( result ) )
			{
				return;
			}
			else if ( "<ROOT><USER ERROR=\"USER_NOT_EXIST\"/></ROOT>".equals( result ) )
			{
				event.fireStopByDeleteUserEvent( "" );
				return;
			}
			// Any other reply is passed as the message argument, including null when the stream
			// ends before a line.
			event.fireLogErrorEvent( ObcConfig.getRes()
					.getMessageWithArg( "BS_LOG_SERVER_ERROR", result ) );
		}
		catch ( IOException ioe )
		{
			event.fireLogErrorEvent( ObcConfig.getRes()
					.getMessageWithArg( "BS_LOG_SERVER_ERROR", ioe.getMessage() ) );
		}
	}// end of sendLogWarn

	public final String getRequestUrl()
	{
		return new StringBuffer().append( ObcConfig.getPlatform().getCdpLogWarnPrefix() ).append(
				"CdpLogWarn." ).append( AppConstants.extension ).toString()
				+ getParameters();
	}

}
