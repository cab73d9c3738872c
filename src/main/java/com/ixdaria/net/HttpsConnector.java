package com.ixdaria.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.ixdaria.http.HttpClient;

/**
 * Posts requests to a server over HTTPS, directly. The HTTP clients of com.ixdaria.http speak
 * plain HTTP only, so the HTTPS connectors post through the JDK's HTTPS client; the proxy
 * variants differ only in the proxy they give it.
 */
public class HttpsConnector extends HttpConnector {

	private final Proxy proxy;

	private final Authenticator proxyAuth;

	private final int timeout;

	private volatile List hostEntries = new ArrayList();

	/**
	 * Constructor
	 * @param timeout - read timeout in milliseconds
	 */
	public HttpsConnector(String proxyHost, String proxyPort, int timeout) {
		// Like HttpClient, the plain connector connects directly whatever proxy it is given.
		this(timeout, Proxy.NO_PROXY, null);
	}

	protected HttpsConnector(int timeout, Proxy proxy, Authenticator proxyAuth) {
		// openStream and getHostEntries below replace the HTTP client, so there is none.
		super((HttpClient) null);
		this.proxy = proxy;
		this.proxyAuth = proxyAuth;
		this.timeout = timeout;
	}

	/**
	 * Post the request's fields to the path and return the response body.
	 * @param hostEntry - a host entry of an earlier response, sent back as its cookie; may be null
	 */
	public InputStream openStream(String host, String port, String path, RequestHeaders request, String hostEntry) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL("https://" + host + ":" + port + path).openConnection(proxy);
		if (proxyAuth != null) {
			conn.setAuthenticator(proxyAuth);
		}
		conn.setReadTimeout(timeout);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF8");
		if (hostEntry != null) {
			conn.setRequestProperty("Cookie", hostEntry);
		}
		conn.setFixedLengthStreamingMode(request.getHeaderSize());
		OutputStream out = conn.getOutputStream();
		try {
			request.writeTo(out);
		} finally {
			out.close();
		}

		if (conn.getResponseCode() != 200) {
			IOException e = new IOException("[HttpsConnector.openStream] " + host + ":" + port + path + " answered " + conn.getResponseCode() + " " + conn.getResponseMessage());
			InputStream err = conn.getErrorStream();
			if (err != null) {
				err.close();
			}
			conn.disconnect();
			throw e;
		}

		// The name=value part of each Set-Cookie
		List entries = new ArrayList();
		for (int i = 1; conn.getHeaderFieldKey(i) != null; i++) {
			if ("Set-Cookie".equalsIgnoreCase(conn.getHeaderFieldKey(i))) {
				String cookie = conn.getHeaderField(i);
				int semi = cookie.indexOf(';');
				entries.add(new HostEntry((semi >= 0 ? cookie.substring(0, semi) : cookie).trim()));
			}
		}
		hostEntries = entries;
		return conn.getInputStream();
	}

	/**
	 * Host entries of the last response: its cookies.
	 */
	public List getHostEntries() {
		return hostEntries;
	}

	/**
	 * The proxy credentials as an authenticator, or null without a proxy user.
	 */
	static Authenticator proxyAuthenticator(final String proxyUser, final String proxyPassword) {
		if (proxyUser == null || "".equals(proxyUser.trim())) {
			return null;
		}
		return new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return (getRequestorType() == RequestorType.PROXY) ? new PasswordAuthentication(proxyUser, (proxyPassword != null ? proxyPassword : "").toCharArray()) : null;
			}
		};
	}
}
