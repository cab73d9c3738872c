package com.ixdaria.backup;

import com.ixdaria.obx.reader.RdrObc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Asks the backup server of the configuration whether it takes trial sign-ups
 * (CheckNewTrialRequest). It does when it replies OK, or when it names the server to sign up on
 * (an RdrObc, given by getServerInfo); any other reply, e.g. FREE_TRIAL_NOT_ENABLED, is a refusal.
 */
public class ServerConnector
{
	private final ObcConfig config;

	private boolean accepted = false;

	private RdrObc serverInfo = null;

	public ServerConnector(ObcConfig config)
	{
		this.config = config;
	}

	/**
	 * @throws IOException when the server can't be reached
	 */
	public void connect() throws IOException
	{
		accepted = false;
		serverInfo = null;
		InputStream in = new CheckNewTrialRequest(config).openStream();
		byte[] reply;
		try
		{
			reply = in.readAllBytes();
		}
		finally
		{
			in.close();
		}
		if (new String(reply).trim().equals("<Reply><OK/></Reply>"))
		{
			accepted = true;
			return;
		}
		try
		{
			serverInfo = RdrObc.getNewInstance(new ByteArrayInputStream(reply));
		}
		catch (Exception e)
		{
			// a reply that names no server is a refusal
		}
		accepted = (serverInfo != null);
	}

	public boolean isAccepted()
	{
		return accepted;
	}

	/**
	 * The server the reply named; null when it replied OK or refused.
	 */
	public RdrObc getServerInfo()
	{
		return serverInfo;
	}
}
