/*
 * Checks that the backup server answers a request for this address with an OK reply, logging in
 * first when the context has no session. verifyServer throws an IOException with a localized
 * message on any other reply. run wraps verifyServer for use as a task and only prints failures to
 * standard error.
 */
package com.ixdaria.obc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ConnectionChecker extends BackupTask
{
	private String serverAddress;
	private boolean checked = false;

	public ConnectionChecker(BackupContext context, String serverAddress)
	{
		super(context);
		this.serverAddress = serverAddress;
	}

	public final void verifyServer() throws IOException
	{
		// log in first if there is no session yet
		if (!context.hasSession())
		{
			LoginHelper.login(context, null, null);
		}
		// send the request
		InputStream in = new ServerRequest(context, serverAddress).openStream();
		try
        {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			// only the first line of the reply is read
			String reply = reader.readLine();

			// The whole first line must match exactly, so any other text or extra whitespace
			// counts as failure; only the no-such-user reply gets its own message.
			if (!"<Reply><OK/></Reply>".equals(reply)) {
				String msg = messages.getMessage("SERVER_ERR_CONNECT");
                if ("<Reply><NO_SUCH_USER/></Reply>".equals(reply)) {
                    msg = messages.getMessage("USER_NOT_EXIST");
                }
				throw new IOException(msg);
			}
		}
		finally {
			// Closing in finally releases the stream whether the reply was accepted or an
			// exception is on its way out.
			in.close();
		}
	}

	public final void run()
	{
		try {
			verifyServer();
		}
		catch(Exception ex)
		{
			ex.printStackTrace(System.err);
		}
	}
}
