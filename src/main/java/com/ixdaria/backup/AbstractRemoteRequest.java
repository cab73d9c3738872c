package com.ixdaria.backup;

import com.ixdaria.net.BaseRequest;
import com.ixdaria.net.ConnectionConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base of the requests sent to the backup server of the configuration. The fields (LOGIN_NAME,
 * PASSWORD, SEQ and those set here) are posted to the path the subclass gives; the reply is the
 * response body.
 * <p>
 * The subclasses name their path getter differently. getPath reads getRequestUrl, which reads the
 * next name, and so on; a subclass overrides the one it uses. The last one gives the path passed
 * to sendRequest or sendPost.
 */
public abstract class AbstractRemoteRequest extends BaseRequest
{
	/** Version sent in the "ver" parameter. */
	protected static final String CLIENT_VERSION = "3.3";

	protected ObcConfig config;

	/** Whether the request goes to the advertisement server rather than the backup server. */
	protected boolean useAdsServer = false;

	private String servletPath = null;

	/**
	 * Sends the literal "dummy" as both LOGIN_NAME and PASSWORD.
	 */
	public AbstractRemoteRequest(ObcConfig config)
	{
		this("dummy", "dummy", config);
	}

	public AbstractRemoteRequest(String loginName, String password, ObcConfig config)
	{
		super(loginName, password, getConnectionConfig(config));
		this.config = config;
	}

	public AbstractRemoteRequest(String loginName, String password, ObcConfig config, boolean useAdsServer)
	{
		this(loginName, password, config);
		this.useAdsServer = useAdsServer;
	}

	/**
	 * At most one of backupSetId and backupSetName is sent; the id wins when it is not empty.
	 */
	public AbstractRemoteRequest(String loginName, String password, String encryptionKey, String sharedSecret,
		String backupSetId, String backupSetName, ObcConfig config)
	{
		this(loginName, password, config);
		if (!"".equals(backupSetId))
		{
			setParameter("backupSetID", backupSetId);
		}
		else if (!"".equals(backupSetName))
		{
			setParameter("backupSetName", backupSetName);
		}
	}

	/**
	 * The server address and proxy of the configuration's config.sys.
	 */
	private static ConnectionConfig getConnectionConfig(ObcConfig config)
	{
		ConfigurationFile cf = config.getConfigStore();
		Map values = new HashMap();
		values.put("HOST", cf.getHost());
		values.put("PROTOCOL", cf.getProtocol());
		values.put("http.proxyHost", cf.getHttpProxyHost());
		values.put("http.proxyPort", cf.getHttpProxyPort());
		values.put("https.proxyHost", cf.getHttpsProxyHost());
		values.put("https.proxyPort", cf.getHttpsProxyPort());
		values.put("SOCK4_HOST", cf.getSock4Host());
		values.put("SOCK4_PORT", cf.getSock4Port());
		values.put("SOCK5_HOST", cf.getSock5Host());
		values.put("SOCK5_PORT", cf.getSock5Port());
		values.put("PROXY_USERNAME", cf.getProxyUsername());
		values.put("PROXY_PASSWORD", cf.getProxyPassword());
		return new ConnectionConfig(values);
	}

	public final void setParameter(String name, String value)
	{
		setHeader(name, value);
	}

	/**
	 * Binary values are sent Base64-encoded.
	 */
	public final void setBinaryParameter(String name, byte[] value)
	{
		setHeader(name, Base64.getEncoder().encodeToString(value));
	}

	public String getPath()
	{
		return getRequestUrl();
	}

	public String getRequestUrl()
	{
		return getCheckNewTrialUrl();
	}

	public String getCheckNewTrialUrl()
	{
		return getPurgeUrl();
	}

	public String getPurgeUrl()
	{
		return getNextAdInfoUrl();
	}

	public String getNextAdInfoUrl()
	{
		return getServletPath();
	}

	protected String getServletPath()
	{
		return servletPath;
	}

	/**
	 * "?u=login&ver=3.3&os=...&ip=...", each value URL-encoded.
	 */
	protected String getQueryString()
	{
		return new StringBuffer().append("?u=").append(UrlCodec.encode(loginName))
			.append("&ver=").append(UrlCodec.encode(CLIENT_VERSION))
			.append("&os=").append(UrlCodec.encode(AppConstants.OS_NAME))
			.append("&ip=").append(UrlCodec.encode(getClientAddress())).toString();
	}

	public final String getClientAddress()
	{
		return SystemInfo.getLocalHostAddress();
	}

	public final String getIpAddress()
	{
		return getClientAddress();
	}

	public final InputStream openInputStream() throws IOException
	{
		return openStream();
	}

	public final InputStream getResponseStream() throws IOException
	{
		return openStream();
	}

	/**
	 * Posts the parameters, each value as text, with this request's fields to the servlet path.
	 */
	public final InputStream sendRequest(String servlet, HashMap params) throws IOException
	{
		servletPath = servlet;
		Iterator it = params.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry e = (Map.Entry) it.next();
			setParameter(e.getKey().toString(), e.getValue() == null ? null : e.getValue().toString());
		}
		return openStream();
	}

	public final InputStream sendPost(String url, HashMap params) throws IOException
	{
		return sendRequest(url, params);
	}

	/**
	 * Drops what the request holds once it is sent; the fields stay.
	 */
	public void clear()
	{
	}
}
