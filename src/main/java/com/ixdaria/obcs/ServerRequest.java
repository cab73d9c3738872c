package com.ixdaria.obcs;

import com.ixdaria.backup.AppConstants;
import com.ixdaria.net.BaseRequest;
import com.ixdaria.net.ConnectionSettings;
import com.ixdaria.net.ServerAddress;
import com.ixdaria.net.UrlUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * A request to the user's backup server, "/obs/" + name + ".do?u=" + login, to the HOST
 * ("host" or "host:port") and PROTOCOL of the user's config.sys. The fields go in the POST body.
 */
public abstract class ServerRequest extends BaseRequest
{
	private String name;

	public ServerRequest(String name, String loginName, String password, ProjectInfo projectInfo)
	{
		super(loginName, password, 0, getSettings(projectInfo.getUserConfig()));
		this.name = name;
	}

	private static ConnectionSettings getSettings(UserConfig config)
	{
		String host = config.getBackupServer();

		if (host == null || "".equals(host))
		{ return null; }

		String protocol = (config.getProtocol() == null || "".equals(config.getProtocol())) ? "http" : config.getProtocol();
		int i = host.lastIndexOf(':');
		String port = (i < 0) ? "" : host.substring(i + 1);

		return new ConnectionSettings(new ServerAddress(protocol, (i < 0) ? host : host.substring(0, i), port), null, null);
	}

	public String getPath()
	{ return "/obs/" + name + "." + AppConstants.REQUEST_EXT + "?u=" + UrlUtil.encode(loginName); }

	/**
	 * Sends the request and returns the reply body, for the caller to close.
	 */
	public InputStream getResponseStream() throws IOException
	{
		InputStream in = openStream();

		if (in == null)
		{ throw new IOException("No backup server set for user '" + loginName + "'"); }

		return in;
	}
}
