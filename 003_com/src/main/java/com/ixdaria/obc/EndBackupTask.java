/*
 * Sends the end-of-backup request and checks the server's one-line reply. Both constructors pass
 * their arguments straight to BackupBlock. getLogName joins the backup URL, "EndBackup.", the
 * client request suffix and the query string. isServerReplyOk returns true only for an exact OK
 * reply. It turns a user-not-exist reply into a stop event and logs any other reply as a server
 * error. If the first read fails with an IOException, it asks for the input stream once more
 * before logging the failure.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EndBackupTask extends BackupBlock
{

	public EndBackupTask (
			String uid, 
			String bsName, 
			String ver, 
			String encPwd, 
			int version, 
			String zipPwd, 
			BackupContext userConfig)
	{
		super (
			uid, 
			bsName, 
			ver, 
			encPwd, 
			version, 
			zipPwd, 
			userConfig);
	}

	public EndBackupTask (
			String uid, 
			String bsName, 
			String uploadCode, 
			String ver, 
			int version, 
			String fileList, 
			String bmrClientID, 
			String bmrToken, 
			BackupContext userConfig)
	{
		super (
			uid, 
			bsName, 
			uploadCode, 
			ver, 
			version, 
			fileList, 
			bmrClientID, 
			bmrToken, 
			userConfig);
	}

	public String getLogName ()
	{
		return new StringBuffer ()
				.append (this.userConfig.getUrlConfig ().getBackupUrl ())
				.append ("EndBackup.")
				.append (ClientInfo.requestSuffix)
				.toString () + this.buildQueryString ();
	}

	public boolean isServerReplyOk (BackupSetEvent be)
	{
		final Sleeper sleeper = new Sleeper ();
		// Sleeper.await(500) runs before the reply is requested, on every call.
		sleeper.await (500);

		BufferedReader reader;

		try 
		{
			InputStream inputStream = this.getInputStream ();

			reader = new BufferedReader (new InputStreamReader (inputStream));

			String line;

			try 
			{
                // Only the first line is compared, and it must match exactly. An empty reply gives
                // a null line, which falls through to the error log.
                line = reader.readLine ();

                if ("<Reply><OK/></Reply>".equals (line)) 
				{
                    return true;
                }

                // This case fires the stop event instead of logging an error, but the method still
                // returns false.
                if (("<ROOT><USER ERROR=\"USER_NOT_EXIST\"/></ROOT>").equals (line)) 
				{
					be.fireStopByDeleteUserEvent ("");
                }
				else 
				{
                    be.fireLogErrorEvent (BackupContext.getObcRes ().getMessage (
						"BS_LOG_SERVER_ERROR", line));
                }
			}
			finally 
			{
                // The finally block closes the reader on every path, including the return of true.
                reader.close ();
			}

			return false;
		}
		catch (IOException e) 
		{
			// retry reading the reply once
			try 
			{
                // The retry calls getInputStream again and checks only for OK, so a user-not-exist
                // reply here is logged as a server error.
                InputStream inputStream = this.getInputStream ();
                reader = new BufferedReader (new InputStreamReader (inputStream));

				String line;

                try 
                {
                    line = reader.readLine ();

                    if ("<Reply><OK/></Reply>".equals (line)) 
					{
                        return true;
                    }

                    be.fireLogErrorEvent (BackupContext.getObcRes ().getMessage (
						"BS_LOG_SERVER_ERROR", line));
                }
                finally 
				{
                    reader.close ();
                }

                return false;
			}
			catch (IOException retryError) 
			{
                // Both attempts failed; the second exception's message is logged and the method
                // falls through to false.
                be.fireLogErrorEvent (BackupContext.getObcRes ().getMessage (
	                "BS_LOG_SERVER_ERROR", retryError.getMessage ()));
			}
		}

		return false;
	}
	
}
