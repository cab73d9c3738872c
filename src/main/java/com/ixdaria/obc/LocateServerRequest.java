/*
 * Builds a locate request from the home's host settings and the user's login name, tagged "OBM",
 * and takes the home's local-mode flag. send only opens the request's stream.
 */
package com.ixdaria.obc;

import com.ixdaria.net.ConnectionConfig;
import com.ixdaria.net.ObsrLocateRequest;
import com.ixdaria.obc.core.ObcHome;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks the home's server (the redirector) where the home's user has the account.
 */
public class LocateServerRequest extends ObsrLocateRequest
{
	public LocateServerRequest(ObcHome home)
	{
		super(getConfig(home.getHostInfo()), home.getUser().getLoginName(), "OBM");
		localMode = home.isLocalMode();
	}

	private static ConnectionConfig getConfig(HostInfo h)
	{
		Map values = new HashMap();
		values.put("PROTOCOL", h.getProtocol());
		// The port is joined to the host with a colon, e.g. port 443 gives "name:443".
		values.put("HOST", h.getHostname() + ":" + h.getPort());
		return new ConnectionConfig(values);
	}

	public InputStream send() throws IOException
	{
		return openStream();
	}
}
