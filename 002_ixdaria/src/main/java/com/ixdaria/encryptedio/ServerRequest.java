package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.net.HostEntry;
import com.ixdaria.obc.core.BackupContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * An abstract RPC server request. A concrete implementation of this <code>class</code> will
 * typically add parameters to the request and supply a server-side RPC name via the
 * {@link #getStubURI()} method.
 * 
 */
public abstract class ServerRequest extends BackupSetUtils {

	/**
	 * Guards creation and reset of the shared httpClient; initHttpClient must only run while
	 * holding it, as send, doPost and resetHttp all do.
	 */
	private static final Object httpLock = new Object();
	/**
	 * Numbers the debug dump files block0, block1, and so on; it is static, so numbering continues
	 * across all requests in the process.
	 */
	private static int pathCount = 0;

	// Host address resolved by the first request, passed on to later requests
	private static String staticHost = null;

	/**
	 * The application context.
	 */
	public com.ixdaria.obc.core.BackupContext context = null;

	/**
	 * The requested protocol.
	 */
	private String protocol = null;

	/**
	 * Alternate destination hostname.
	 */
	public String alternateHost = null;

	private String authToken = null;

	/**
	 * Shared by every non-persistent request and built lazily by initHttpClient; resetHttp clears
	 * it so the next request builds a new one.
	 */
	private static PlainHttpClient httpClient = null;

	/**
	 * When true, send() skips the context's endpoints and goes to defaultHost on port 80 through
	 * the separate httpsClient.
	 */
	public boolean persistent = false;

	/**
	 * Used only by persistent requests; created on the first persistent send and not cleared by
	 * resetHttp.
	 */
	private static PlainHttpClient httpsClient = null;

	public static String defaultHost = "service.vendor.example";

	private String loginName = "";

	/**
	 * Sends the literal credentials "dummy"/"dummy" with sequence 0.
	 */
	public ServerRequest(BackupContext context) {
		this("dummy", "dummy", 0, context);
	}

	/**
	 * Creates a server request using the specified login name and password credentials.
	 * 
	 * @param loginName The user's login name.
	 * @param password The user's password.
	 * @param context The application context.
	 */
	public ServerRequest(String loginName, String password, BackupContext context) {
		this(loginName, password, 0, context);
	}

	/**
	 * Creates a server request using the specified login name, password and sequence credentials.
	 * 
	 * @param loginName The user's login name.
	 * @param password The user's password.
	 * @param seq The user's sequence.
	 * @param context The application context.
	 */
	public ServerRequest(String loginName, String password, int seq, BackupContext context) {
		// loginName is kept apart from the LOGIN_NAME parameter because getRPCPathStubURI puts it
		// into the query string as "u".
		this.context = context;
		this.loginName = loginName;
		add("LOGIN_NAME", loginName);
		add("PASSWORD", password);
		add("SEQ", Integer.toString(seq));
	}

	/**
	 * A persistent request ignores the context's primary endpoint when sent.
	 */
	public ServerRequest(String loginName, String password, BackupContext context, boolean persistent) {
		this(loginName, password, 0, context);
		this.persistent = persistent;
	}

	/**
	 * Creates a server request using the specified credentials and requested protocol.
	 * 
	 * @param loginName The user's login name.
	 * @param password The user's password.
	 * @param protocol The requested protocol.
	 * @param alternateHost The alternate destination hostname.
	 * @param context The application context.
	 */
	public ServerRequest(String loginName, String password, String protocol, String alternateHost, BackupContext context) {
		this(loginName, password, 0, context);
		this.protocol = protocol;
		this.alternateHost = alternateHost;
	}

	public ServerRequest(String loginName, String password, String protocol, String alternateHost, String backupSetID,
			String backupSetName, BackupContext context) {
		this(loginName, password, protocol, alternateHost, context);

		// At most one identifier is added: backupSetID when it is not empty, otherwise
		// backupSetName when that is not empty, otherwise neither.
		if (!"".equals(backupSetID))
			add("backupSetID", backupSetID);
		else if (!"".equals(backupSetName))
			add("backupSetName", backupSetName);
	}

	/**
	 * Returns the server-side RPC name to call for this request.
	 * 
	 * @return The server-side RPC name to call for this request.
	 */
	public abstract String getStubURI();

	/*
	 * Construct the stub URI from the given rpcName, suffix, version and the encoded os and ip
	 * fields.
	 */
	public String getRPCStubURI(String rpcName) {
		// Yields base URL + rpcName + "." + rpcSuffix + "?ver=...&os=...&ip=...", each query value
		// Base64-encoded.
		StringBuffer sb = new StringBuffer();
		sb.append(context.getServerConfig().getBaseUrl()).append(rpcName).append(".")
				.append(com.ixdaria.obc.core.RpcConstants.rpcSuffix);

		String s = sb.toString();

		sb.setLength(0);

		sb.append(s).append("?");
		sb.append("ver=").append(Base64Codec.encode("9.0.0")).append("&");
		sb.append("os=").append(Base64Codec.encode(AppConfig.osName)).append("&");
		sb.append("ip=").append(Base64Codec.encode(getClientIP()));

		return sb.toString();
	}

	/**
	 * Same shape as getRPCStubURI, but starts from the base path instead of the base URL and puts
	 * the Base64 login name first as "u".
	 */
	public String getRPCPathStubURI(String rpcName) {
		StringBuffer sb = new StringBuffer();
		sb.append(context.getServerConfig().getBasePath()).append(rpcName).append(".")
				.append(com.ixdaria.obc.core.RpcConstants.rpcSuffix);

		String s = sb.toString();

		sb.setLength(0);

		sb.append(s).append("?");
		sb.append("u").append("=").append(Base64Codec.encode(loginName)).append("&");
		sb.append("ver=").append(Base64Codec.encode("9.0.0")).append("&");
		sb.append("os=").append(Base64Codec.encode(AppConfig.osName)).append("&");
		sb.append("ip=").append(Base64Codec.encode(getClientIP()));

		return sb.toString();
	}

	// Returns the alternate endpoint's host when it differs from the primary one, else "".
	private String getAlternateHost() {
		ServerEndpoint endpoint = this.context != null ? this.context.getPrimaryEndpoint()
				: null;
		String host = endpoint != null ? endpoint.getHost() : null;

		ServerEndpoint endpoint2 = this.context != null ? this.context
				.getAlternateEndpoint() : null;
		String host2 = endpoint2 != null ? endpoint2.getHost() : null;

		// Returns "" when no primary host is known or both hosts are equal; otherwise host2, which
		// is null when there is no alternate endpoint.
		return (host != null && !host.equals(host2)) ? host2 : "";
	}

	/**
	 * Perform the remote method call and return a stream from which the results can be read.
	 * 
	 * @return An <code>InputStream</code> from which request results can be read.
	 * @exception IOException if an error occurs and the server response cannot be read.
	 */
	public InputStream send() throws IOException {
		String protocol = null;
		String host = null;
		String port = null;
		PlainHttpClient client = null;
		// Persistent requests use a fixed host and port and leave protocol null; the debug dump
		// and SUB_ADMIN_HOSTNAME apply only to the other branch.
		if (this.persistent) {
			host = defaultHost;
			port = "80";
			if (httpsClient == null)
				httpsClient = new PlainHttpClient(null, null, 15 * 60 * 1000);

			client = httpsClient;
		} else {
			ServerEndpoint endpoint = this.context != null ? this.context.getPrimaryEndpoint()
					: null;

			// Without a primary endpoint nothing is sent, and the caller gets null instead of an
			// exception.
			if (endpoint == null)
				return null;

			protocol = endpoint.getProtocol();
			host = endpoint.getHost();
			port = endpoint.getPort();

			// When debugBlocks is on, the request body is written to debug/blockN before sending
			// and its size() is printed; the directory is created if it is missing.
			if (AppConfig.debugBlocks) {
				int blockNo;
				synchronized (ServerRequest.class) {
					blockNo = pathCount++;
				}
				File file = new File("debug" + File.separator + "block" + blockNo);
				File parent = file.getParentFile();
				if (parent != null && !parent.exists()) FileOps.ensureDirectory(parent, true);
				System.out.println(file.getPath() + " header-size=" + Integer.toString(size()));
				OutputStream os = new FileOutputStream(file);
				try {
					this.write(os);
				} finally {
					os.close();
				}
			}

			// The client is read into a local under the lock, so a later resetHttp cannot null it
			// out partway through this send.
			synchronized (httpLock) {
				initHttpClient(protocol);
				client = httpClient;
			}

			set("SUB_ADMIN_HOSTNAME", getAlternateHost());
		}

		// staticHost is null only until the first successful open; after that, every request is
		// given the recorded address.
		InputStream is = client.open(host, port, getStubURI(), this, staticHost);
		// Records the first endpoint with a non-null address, once per process; resetHttp does not
		// clear it.
		if (staticHost == null) {
			Iterator iter = client.getEndpoints().listIterator();
			String tmpHost = null;
			HostEntry he = null;

			while (iter.hasNext()) {
				he = (HostEntry) iter.next();
				tmpHost = he.getAddress();

				if (tmpHost != null) {
					staticHost = tmpHost;
					System.out.println(Thread.currentThread() + " " + staticHost);
					break;
				}
			}
		}

		return is;
	}

	/**
	 * The query string a request adds to its stub URI; none by default.
	 */
	protected String buildQuery() {
		return "";
	}

	/**
	 * Returns the IP address of the client computer running this application.
	 * 
	 * @return The IP address of the client computer running this application.
	 */
	public String getClientIP() {
		return AppConfig.getClientAddress();
	}

	/**
	 * Builds the client only when none exists, so new credentials or a new protocol take effect
	 * only after resetHttp. Preference order: HTTPS host, then host, then secure or HTTP host,
	 * then a direct client. Must be called while holding httpLock.
	 */
	private void initHttpClient(String protocol) {
		if (httpClient == null) {
			if (this.context != null) {
				ClientCredentials credentials = this.context.getCredentials();
				// With a context, getCredentials() must not return null, and the endpoint's
				// protocol decides HTTPS; without a context, this request's own protocol field
				// decides.
				if ("https".equals(protocol)) {
					if (credentials.getHttpsHost() != null) {
						String host = credentials.getHttpsHost();
						String port = credentials.getHttpsPort();
						String username = credentials.getUserName();
						String password = credentials.getPassword();
						httpClient = new HttpsCredentialClient(host, port, username, password,
								15 * 60 * 1000, null, null);
					} else if (credentials.getHost() != null) {
						String host = credentials.getHost();
						String port = credentials.getPort();
						httpClient = new HttpsNameClient(host, port, 15 * 60 * 1000, null, null);
					} else if (credentials.getSecureHost() != null) {
						String host = credentials.getSecureHost();
						String port = credentials.getSecurePort();
						String username = credentials.getUserName();
						String password = credentials.getPassword();
						httpClient = new HttpsKeyClient(host, port, username, password,
								15 * 60 * 1000, null, null);
					} else {
						httpClient = new HttpsClient(null, null, 15 * 60 * 1000);
					}
				} else {
					if (credentials.getHttpsHost() != null) {
						String host = credentials.getHttpsHost();
						String port = credentials.getHttpsPort();
						String username = credentials.getUserName();
						String password = credentials.getPassword();
						httpClient = new HttpCredentialClient(host, port, username, password, 15 * 60 * 1000,
								null, null);
					} else if (credentials.getHost() != null) {
						String host = credentials.getHost();
						String port = credentials.getPort();
						httpClient = new HttpNameClient(host, port, 15 * 60 * 1000, null, null);
					} else if (credentials.getHttpHost() != null) {
						String host = credentials.getHttpHost();
						String port = credentials.getHttpPort();
						String username = credentials.getUserName();
						String password = credentials.getPassword();
						httpClient = new HttpKeyClient(host, port, username,
								password, 15 * 60 * 1000, null, null);
					} else {
						httpClient = new PlainHttpClient(null, null, 15 * 60 * 1000);
					}
				}
			} else if ("https".equals(this.protocol)) {
				httpClient = new HttpsClient(null, null, 15 * 60 * 1000);
			} else {
				httpClient = new PlainHttpClient(null, null, 15 * 60 * 1000);
			}
		}
	}

	/**
	 * Only the shared client is dropped; httpsClient and staticHost stay as they are.
	 */
	public static void resetHttp() {
		synchronized (httpLock) {
			httpClient = null;
		}
	}

	public InputStream doPost(String urlName, HashMap params) throws IOException {
		return doPost(urlName, params, null);
	}

	/**
	 * Posts to urlName on the primary endpoint with the shared client and returns null when there
	 * is no endpoint. SUB_ADMIN_HOSTNAME is put into the caller's params map, and ss, when given,
	 * is sent as encodeParams output.
	 */
	public InputStream doPost(String urlName, HashMap params, Hashtable ss) throws IOException {
		ServerEndpoint endpoint = this.context != null ? this.context.getPrimaryEndpoint()
				: null;

		if (endpoint == null)
			return null;

		String protocol = endpoint.getProtocol();
		String host = endpoint.getHost();
		String port = endpoint.getPort();

		PlainHttpClient client = null;

		synchronized (httpLock) {
			initHttpClient(protocol);
			client = httpClient;
		}

		params.put("SUB_ADMIN_HOSTNAME", getAlternateHost());
		return client.postWithParams(host, port, urlName, params, (ss != null) ? encodeParams(ss) : null);
	}

	/**
	 * Read one line of response from the server.
	 * 
	 * @param ui The event used to log retry messages.
	 * @return The first line of the response.
	 * @exception IOException if an error occurs and the response cannot be read.
	 */
	protected String readLineWithRetry(BackupSetEvent ui) throws IOException {

		// After the first attempt there are up to 60 retries 5 seconds apart: 61 sends and about
		// 300 seconds of waiting before the last IOException is rethrown. Only IOException is
		// retried.
		final int SECONDS = 5;
		final long RETRY_DELAY_TIME = SECONDS * 1000; // 5 seconds
		final int RETRY_ATTEMPT = 60;
		InputStream in;
		int i = 0;
		String line = null;

		while (true) {
			try {
				BufferedReader reader = null;

				in = send();
				if (in == null)
					return null;
				try {
					// Only the first line is read; the rest of the response is dropped when the
					// streams close.
					reader = new BufferedReader(new InputStreamReader(in));

					try {
						line = reader.readLine();
					} finally {
						reader.close();
					}
				} finally {
					in.close();
				}

				return line;
			} catch (IOException ex) {
				if (i < RETRY_ATTEMPT) {
					String status = context.getResources().getMessage("BS_RETRY_BLOCK", new Long(SECONDS));
					ui.fireLogLocalInfoEvent(status);
					new SignalGate().awaitSignal(RETRY_DELAY_TIME);

					i++;
				} else {
					throw ex;
				}
			}
		}
	}

	/**
	 * Joins Base64(key)=Base64(value) pairs with ";" and drops the trailing ";"; for example, two
	 * entries give "k1=v1;k2=v2" in encoded form. An empty table gives "". Order follows the
	 * Hashtable enumeration, and keys and values must be Strings.
	 */
	private String encodeParams(Hashtable ss) {
		Enumeration keys = null;

		String key = null;
		String value = null;

		StringBuffer sb = new StringBuffer(1024);

		for (keys = ss.keys(); keys.hasMoreElements();) {
			key = (String) keys.nextElement();
			value = (String) ss.get(key);
			sb.append(Base64Codec.encode(key));
			sb.append("=");
			sb.append(Base64Codec.encode(value));
			sb.append(";");
		}

		String temp = sb.toString();

		return (temp.length() > 0) ? temp.substring(0, (temp.length() - 1)) : "";
	}
}
