/*
 * Serves as the base for requests to the backup server, with each subclass supplying its own
 * request path. The constructors store the login name, password and sequence number through
 * setParameter, plus an optional backup set id or name. openBlockStream sends the request either
 * to a shared block-cache client on adsHost port 80 or to the shared provider that ensureProvider
 * builds from the connection's proxy and tunnel settings. openStream and openStreamWithHeaders
 * post parameter maps through that same provider. provider, cacheProvider and lastServer are
 * static, so all instances share them under providerLock, and resetProvider makes the next call
 * rebuild the provider.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.encryptedio.HttpCredentialClient;
import com.ixdaria.encryptedio.HttpKeyClient;
import com.ixdaria.encryptedio.HttpNameClient;
import com.ixdaria.encryptedio.HttpsClient;
import com.ixdaria.encryptedio.HttpsCredentialClient;
import com.ixdaria.encryptedio.HttpsKeyClient;
import com.ixdaria.encryptedio.HttpsNameClient;
import com.ixdaria.encryptedio.PlainHttpClient;
import com.ixdaria.net.HostEntry;
import com.ixdaria.net.ServerAddress;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ServerPaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public abstract class ServerRequest extends ToolBase
{
	/**
	 * Guards the static clients and the update of lastServer; ensureProvider expects its caller to
	 * hold this lock.
	 */
	private static final Object providerLock = new Object();

	/**
	 * Numbers the debug dumps and is incremented under the ServerRequest class lock.
	 */
	private static int blockCounter = 0;
	/**
	 * Holds the first endpoint address seen after an open and is passed to every later open. It is
	 * volatile because it is read outside the lock.
	 */
	private static volatile String lastServer = null;

	public AppContext context = null;
	private String protocol = null;
	public String alias = null;

	private String unusedName = null;

	private static PlainHttpClient provider = null;
	public boolean useBlockCache = false;
	private static PlainHttpClient cacheProvider = null;
	public static String adsHost = "block-cache.example";

	private String loginName = "";

	public ServerRequest(AppContext context)
	{
		// Sends "dummy" as both login name and password, with sequence 0.
		this("dummy", "dummy", 0, context);
	}

	public ServerRequest(String loginName, String password, AppContext context)
	{
		this(loginName, password, 0, context);
	}

	public ServerRequest(String loginName, String password, int seq, AppContext context)
	{
		this.context = context;
		this.loginName = loginName;
		setParameter("LOGIN_NAME", loginName);
		setParameter("PASSWORD", password);
		setParameter("SEQ", Integer.toString(seq));
	}

	public ServerRequest(String loginName, String password, AppContext context, boolean useBlockCache)
	{
		this(loginName, password, 0, context);
		this.useBlockCache = useBlockCache;
	}

	public ServerRequest(String loginName, String password, String protocol, String alias, AppContext context)
	{
		this(loginName, password, 0, context);
		this.protocol = protocol;
		this.alias = alias;
	}

	public ServerRequest(String loginName, String password, String protocol, String alias, String bsID, String bsName, AppContext context)
	{
		this(loginName, password, protocol, alias, context);

		// An id takes precedence over a name, and when both are empty neither is set. A null id
		// counts as non-empty.
		if (!"".equals(bsID))
			setParameter("backupSetID", bsID);
		else if (!"".equals(bsName))
			setParameter("backupSetName", bsName);
	}

	/**
	 * Returns the request path sent to the server.
	 */
	public abstract String getRequestPath();

	public String buildServerUrl(String scriptName)
	{
		// With the script "x", the URL is the servlet URL, then "x.", the script extension, and
		// "?ver=3.0.0&os=...&ip=...", with each value URL encoded.
		return new StringBuffer().append(context.getServerSettings().getServletUrl()).append(scriptName).append(".").append(ServerPaths.SCRIPT_EXTENSION).toString()
				+ "?" + "ver=" + UrlCodec.encode("3.0.0") 
				+ "&" + "os=" + UrlCodec.encode(Platform.OS_NAME)
				+ "&" + "ip=" + UrlCodec.encode(getClientIp());
	}

	public String buildAuthUrl(String scriptName)
	{
		// Has the same shape against the auth servlet, with u=loginName as the first query value.
		return new StringBuffer().append(context.getServerSettings().getAuthServletUrl()).append(scriptName).append(".").append(ServerPaths.SCRIPT_EXTENSION).toString()
				+ "?" + "u=" + UrlCodec.encode(loginName)
				+ "&" + "ver=" + UrlCodec.encode("3.0.0")
				+ "&" + "os=" + UrlCodec.encode(Platform.OS_NAME)
				+ "&" + "ip=" + UrlCodec.encode(getClientIp());
	}

	public InputStream openBlockStream()
	{
		try {
			InputStream inputStream = null;

			// Block-cache requests ignore the context's server address entirely.
			if (useBlockCache) {
				PlainHttpClient cacheProv;
				synchronized (providerLock) {
					// Built on first use and then shared by every instance; the lock stops two
					// threads from building it twice.
					if (cacheProvider == null) {
						cacheProvider = new PlainHttpClient(null, null, 900000);
					}
					cacheProv = cacheProvider;
				}

				String path = getRequestPath();

				inputStream = cacheProv.open(adsHost, "80", path,
						this, lastServer);

				synchronized (providerLock) {
					// Only the first open records lastServer, using the first endpoint with a
					// non-null address; later opens leave it unchanged.
					if (lastServer == null) {
						for (Iterator iter = cacheProv.getEndpoints().listIterator(); iter.hasNext();) {
							String key = ((HostEntry) iter.next()).getAddress();
							if (key != null) {
								lastServer = key;
								System.out.println(Thread.currentThread() + " " 
										+ lastServer);

								break;
							}
						}
					}
				}

				return inputStream;
			}

			// Without a context or a server address, the caller gets null rather than an
			// exception.
			ServerAddress serverAddress = (context != null? context.getServerAddress() : null);
			if (serverAddress == null)
				return null;

			String serverType = serverAddress.getProtocol();
			String serverName = serverAddress.getHost();
			String serverPort = serverAddress.getPort();

			String path  = getRequestPath();

			// a port given with the host name overrides the configured one
			int idx = serverName.indexOf(":");
			// A port given inside the host name wins, so "h.example:8443" becomes host "h.example"
			// and port "8443".
			if (idx != -1) {
				serverPort = serverName.substring(idx + 1);
				serverName = serverName.substring(0, idx);
			}

			// With DEBUG_BLOCK set, the request is first written by writeTo to debug/blockN, where
			// N counts up from 0 across all instances.
			if (Platform.DEBUG_BLOCK) {
				int blockNo;
				synchronized (ServerRequest.class) {
					blockNo = blockCounter++;
				}
				File debugFile =
						new File("debug" + File.separator + "block" + blockNo);
				File debugDir = debugFile.getParentFile();

				if (debugDir != null && debugDir.exists() == false) {
					FileOps.mkdirs(debugDir, true);
				}
				System.out.println(debugFile.getPath()
						+ " header-size=" + Integer.toString(getHeaderSize()));

				OutputStream outputStream = new FileOutputStream(debugFile);
				try {
					writeTo(outputStream);
				} finally {
					outputStream.close();
				}
			}

			// Take the shared provider under the lock so that concurrent requests use the right connection.
			PlainHttpClient prov;
			synchronized (providerLock) {
				ensureProvider(serverType);
				prov = provider;
			}
			// The open itself runs outside the lock, so a slow connection does not hold up other
			// threads taking the provider.
			inputStream = prov.open(serverName, serverPort, path, this, lastServer);

			synchronized (providerLock) {
				if (lastServer == null) {
					for (Iterator iter = prov.getEndpoints().listIterator(); iter.hasNext();) {
						String key = ((HostEntry) iter.next()).getAddress();
						if (key != null) {
							lastServer = key;
							System.out.println(Thread.currentThread() + " " 
									+ lastServer);

							break;
						}
					}
				}
			}

			return inputStream;
		}
		catch (Throwable t) {
			// Any failure, including a checked IOException, leaves as an undeclared throw.
			throw rethrowUnchecked(t);
		}
	}

	public String getClientIp()
	{
		return Platform.getLocalAddress();
	}

	private void ensureProvider(String serverType)
	{
		// Once built, the provider is reused for every later call, even if serverType differs,
		// until resetProvider clears it.
		if (provider != null)
			return;

		if (this.context != null) {
			BackupSetConnection connection = this.context.getConnection();

			// Both branches use the same precedence: authenticating proxy, then plain proxy, then
			// tunnel, then a direct client. The tunnel branch reuses the proxy user and password.
			if ("https".equals(serverType)) {
				if (connection.getAuthProxyHost() != null) {
					String host = connection.getAuthProxyHost();
					String port = connection.getAuthProxyPort();
					String userName = connection.getProxyUser();
					String password = connection.getProxyPassword();

					provider = new HttpsCredentialClient(host, port, userName, password, 900000, null, null);
				}
				else if (connection.getProxyHost() != null) {
					String host = connection.getProxyHost();
					String port = connection.getProxyPort();

					provider = new HttpsNameClient(host, port, 900000, null, null);
				}
				else if (connection.getHttpsTunnelHost() != null) {
					String host = connection.getHttpsTunnelHost();
					String port = connection.getHttpsTunnelPort();
					String userName = connection.getProxyUser();
					String password = connection.getProxyPassword();

					provider = new HttpsKeyClient(host, port, userName, password, 900000, null, null);
				}
				else {
					provider = new HttpsClient(null, null, 900000);
				}
			}
			else { // not https
				if (connection.getAuthProxyHost() != null) {
					String host = connection.getAuthProxyHost();
					String port = connection.getAuthProxyPort();
					String userName = connection.getProxyUser();
					String password = connection.getProxyPassword();

					provider = new HttpCredentialClient(host, port, userName, password, 900000, null, null);
				}
				else if (connection.getProxyHost() != null) {
					String host = connection.getProxyHost();
					String port = connection.getProxyPort();

					provider = new HttpNameClient(host, port, 900000, null, null);
				}
				else if (connection.getHttpTunnelHost() != null) {
					String host = connection.getHttpTunnelHost();
					String port = connection.getHttpTunnelPort();
					String userName = connection.getProxyUser();
					String password = connection.getProxyPassword();

					provider = new HttpKeyClient(host, port, userName, password, 900000, null, null);
				}
				else {
					provider = new PlainHttpClient(null, null, 900000);
				}
			}
		}
		else {
			// With no context, the protocol from the five-argument constructor decides; null or
			// any value other than "https" gives plain HTTP.
			if ("https".equals(protocol)) {
				provider = new HttpsClient(null, null, 900000);
			}
			else {
				provider = new PlainHttpClient(null, null, 900000);
			}
		}
	}

	/**
	 * Reset the provider so that it can be reinitialized with a new backupset connection
	 * object. 
	 */
	public static void resetProvider()
	{
		// The next openBlockStream, openStream or openStreamWithHeaders builds a fresh provider,
		// while cacheProvider and lastServer are kept.
		synchronized (providerLock) {
			provider = null;
		}		
	}

	public InputStream openStream(String path, HashMap hashMap) throws IOException
	{
		ServerAddress serverAddress = (context != null? context.getServerAddress() : null);
		if (serverAddress == null)
			return null;

		String serverType = serverAddress.getProtocol();
		String serverName = serverAddress.getHost();
		String serverPort = serverAddress.getPort();

		PlainHttpClient prov;
		synchronized (providerLock) {
			ensureProvider(serverType);
			prov = provider;
		}
		// Posts the map with no extra header string.
		return prov.postWithParams(serverName, serverPort, path, hashMap, null);
	}

	public InputStream openStreamWithHeaders(String path, HashMap hashMap, Hashtable headers) throws IOException
	{
		ServerAddress serverAddress = (context != null? context.getServerAddress() : null);
		if (serverAddress == null)
			return null;

		String serverType = serverAddress.getProtocol();
		String serverName = serverAddress.getHost();
		String serverPort = serverAddress.getPort();

		PlainHttpClient prov;
		synchronized (providerLock) {
			ensureProvider(serverType);
			prov = provider;
		}
		return prov.postWithParams(serverName, serverPort, path, hashMap, encodeParams(headers));
	}
    
	private String encodeParams(Hashtable hashTable)
	{
 		StringBuffer strBuf = new StringBuffer(1024);
		
		Enumeration enums = hashTable.keys();
		while (enums.hasMoreElements()) {
			String key = (String)enums.nextElement();
			String value = (String)hashTable.get(key);
			strBuf.append(UrlCodec.encode(key));
			strBuf.append("=");
			strBuf.append(UrlCodec.encode(value));
			strBuf.append(";");
		}
		
		String result = strBuf.toString();
		
		// Pairs are joined with ";" in Hashtable enumeration order, for example "a=1;b=2". The
		// trailing separator is cut, and an empty table gives "".
		return result.length() > 0 ? result.substring(0, result.length() - 1) : "";
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		// T is inferred as RuntimeException, so a checked exception escapes without a throws
		// clause; the return type only lets callers write throw.
		throw (T) thrown;
	}
}
