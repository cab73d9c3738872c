package com.ixdaria.obc;

import com.ixdaria.backup.AppConstants;
import com.ixdaria.net.BaseRequest;
import com.ixdaria.net.ConnectionSettings;
import com.ixdaria.net.ServerAddress;
import com.ixdaria.net.UrlUtil;
import com.ixdaria.obc.core.ObcHome;

import java.io.IOException;
import java.io.InputStream;

/**
 * A request of a home to its backup server. The path is "/obs/" + name + ".do?u=" + login; the
 * fields go in the POST body.
 */
public abstract class HomeRequest extends BaseRequest
{
	private final String name;

	public HomeRequest(ObcHome home, String name, String loginName, String password)
	{
		super(loginName, password, 0, getSettings(home));
		this.name = name;
		localMode = home.isLocalMode();
	}

	private static ConnectionSettings getSettings(ObcHome home)
	{
		HostInfo h = home.getHostInfo();
		ServerAddress addr = (h == null) ? null : new ServerAddress(h.getProtocol(), h.getHostname(), h.getPort());
		return new ConnectionSettings(addr, null, null);
	}

	public String getPath()
	{
		return "/obs/" + name + "." + AppConstants.REQUEST_EXT + "?u=" + UrlUtil.encode(loginName);
	}

	/**
	 * Sends the request; the reply body is returned, for the caller to close.
	 */
	public InputStream send() throws IOException
	{
		return openStream();
	}
}
