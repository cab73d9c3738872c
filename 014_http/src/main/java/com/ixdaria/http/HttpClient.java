/*
 * Sends HTTP POST requests over raw sockets from a single static SocketConnector, writes a
 * hand-built header followed by the caller's body, reads the response header, and returns an
 * HttpResponseStream positioned at the body. doPost resolves a named host through this client's
 * list of IpAlias entries and connects through the overridable connectSocket. It then parses
 * cookies, requires a 200 status, and sets the stream's content length, chunking and keep-alive
 * from the headers. On an IOException it first retries a connection that was not newly opened,
 * then moves through the alias's other addresses until none untried remain. Loading the class also
 * sets JVM-wide timeout and DNS cache properties.
 */
package com.ixdaria.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Posts data to HTTP or Proxy servers.
 * 
 */
public class HttpClient implements HttpTransport {
	
	/**
	 * Static, so every instance of this class and its subclasses in the JVM connects and releases
	 * sockets through this one connector.
	 */
	protected final static SocketConnector connector;
	
	static {
		connector = new SocketConnector();
	}
	
	static {
		// Runs once, when the class loads, and changes process-wide settings: 180000 ms connect
		// and 900000 ms read defaults as system properties, and DNS cache lifetimes of 10800 s for
		// successful and 60 s for failed lookups as security properties under both names. Other
		// code in the same JVM that reads these properties sees the new values.
		String pctimeoutInMS = "" + (3 * 60 * 1000);
		System.setProperty("sun.net.client.defaultConnectTimeout", pctimeoutInMS); // connect timeout: 3 minutes
		
		String prtimeoutInMS = "" + (15 * 60 * 1000);
		System.setProperty("sun.net.client.defaultReadTimeout", prtimeoutInMS); // read timeout: 15 minutes
		
		// DNS cache lifetime of 3 hours
		int ttlInSecs = 10800;
		java.security.Security.setProperty("sun.net.inetaddr.ttl", "" + ttlInSecs);
		java.security.Security.setProperty("networkaddress.cache.ttl", "" + ttlInSecs);
		
		int negativeTtlInSecs = 60;
		java.security.Security.setProperty("sun.net.inetaddr.negative.ttl", "" + negativeTtlInSecs);
		java.security.Security.setProperty("networkaddress.cache.negative.ttl", "" + negativeTtlInSecs);
	}
	protected String proxyHost;
	protected String proxyPort;
	protected String proxyUser;
	protected String proxyPassword;
	protected String user;
	protected String password;
	protected boolean proxyMode = false;
	/**
	 * Every constructor path overwrites this default. configureSocket applies the value as the
	 * socket read timeout, and doPost passes it to Throttle.register.
	 */
	protected int timeout = 5 * 60 * 1000; // 5 mins
	/**
	 * parseCookies clears and refills this list on each response, so it holds only the latest
	 * Set-Cookie entries. getCookies returns this live list rather than a copy.
	 */
	private ArrayList cookies = new ArrayList(10);
	/**
	 * This client's IpAlias entries, one per hostname added. Access is guarded by synchronizing on
	 * the list itself.
	 */
	private ArrayList ipAliases = new ArrayList(10);
	
	public HttpClient() {
		// With both nulls and 300000 ms, the constructor chain leaves user and proxyUser null, so
		// buildRequestHeader adds neither Authorization header.
		this(null, null, 5 * 60 * 1000);
	}
	
	/**
	 * @param proxyHost
	 * @param proxyPort
	 * @param timeout
	 */
	public HttpClient(String proxyHost, String proxyPort, int timeout) {
		this("", "0", null, null, timeout, proxyHost, proxyPort);
	}
	
	/**
	 * @param proxyHost
	 * @param proxyPort
	 * @param proxyUser
	 * @param proxyPassword
	 * @param timeout milliseconds
	 * @param user
	 * @param password
	 */
	protected HttpClient(String proxyHost, String proxyPort, String proxyUser, String proxyPassword, int timeout, String user, String password) {
		
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPassword = proxyPassword;
		this.timeout = timeout;
		this.user = user;
		this.password = password;
	}
	
	public List getCookies() {
		
		return cookies;
	}
	
	public InputStream doPost(String sHost, String sPort, String sPath, HttpRequestBody requestBody, String sCookieMap) throws IOException {
		
		if (debug) {
			System.out.println(Logger.getPrefix() + getThreadName() + "[" + getLogName() + ".doPost][" + requestBody.getContentType() + "]" + " sHost=" + sHost + " sPort=" + sPort + " sPath=" + sPath + " sCookieMap=" + sCookieMap);
		}
		
		SocketConnection wsc = null;
		Socket soc = null;
		InputStream sin = null;
		OutputStream sout = null;
		IpAlias ipAlias = null;
		String ip = null;
		
		ArrayList alIP = new ArrayList(8);
		// A dotted-quad literal skips alias lookup. ipAlias then stays null, so a failure cannot
		// move on to another address.
		if (isIpAddress(sHost)) {
			
			// sHost is ip address
			ip = sHost;
		}
		else {
			
			// sHost is server name
			ipAlias = getIpAlias(sHost);
			// The lookup and the add are separate locked steps, and getIpAlias always returns the
			// first matching entry in list order.
			if (ipAlias == null) {
				
				if (debug || verbose) {
					System.out.println(Logger.getPrefix() + getThreadName() + "[" + getLogName() + ".doPost][" + requestBody.getContentType() + "] " + "Get New IPAlias.");
				}
				
				addIpAlias(sHost);
				ipAlias = getIpAlias(sHost);
			}
			
			// If getIp(false) returns null, the loop below never runs and doPost returns null.
			ip = ipAlias.getIp(false);
		}
		
		alIP.add(ip);
		
		// A literal IP is treated as multiple. For a named host the flag is true only when the
		// alias holds more than one address, and it goes unchanged to the connector on every
		// attempt.
		boolean multipleIPs = ipAlias == null ? true : ipAlias.getIpCount() > 1;
		
		// Each pass is one attempt. A pass ends by returning the stream, by rethrowing, or by
		// looping again with an ip chosen in the catch block.
		while (ip != null) {
			
			if (verbose || debug) {
				System.out.println(Logger.getPrefix() + getThreadName() + "[" + getLogName() + ".doPost][" + requestBody.getContentType() + "] sIP=" + ip);
			}
			
			try {
				
				String sProtocolPrefix = getProtocolPrefix();
				
				String sURL = sProtocolPrefix + sHost + ":" + sPort + sPath;
				
				// the request URL must not contain space characters
				if (sURL.indexOf(" ") != -1) {
					// This exception is caught by the handler below like any network error. For a
					// named host with several addresses, each address is tried before the error
					// reaches the caller.
					throw new IOException("[" + getLogName() + ".doPost][" + requestBody.getContentType() + "] sURL='" + sURL + "' cannot contain space characters.");
				}
				
				// create socket connection
				wsc = connectSocket(ip, sHost, sPort, multipleIPs);
				soc = wsc.getSocket();
				
				if (debug) {
					System.out.println(Logger.getPrefix() + getThreadName() + "[" + getLogName() + ".doPost][" + requestBody.getContentType() + "] Connected." + " Socket Info: " + soc.toString());
				}
				
				// Uses a 32 KiB size, the same as the socket buffers set in configureSocket.
				sout = new BufferedSocketOutput(soc.getOutputStream(), 32 * 1024);
				Throttle tr = null;
				if (!throttleDisabled) {
					// Throttle covers only the write phase. The finally block unregisters even
					// when writing throws.
					tr = Throttle.register(sout, getLogName(), timeout);
				}
				
				try {
					// create body
					String initRequest = buildRequestHeader(sURL, sHost, sPort, true, requestBody.getContentLength(), sCookieMap);
					if (debug) {
						System.out.println(Logger.getPrefix() + getThreadName() + "[" + getLogName() + ".doPost][" + requestBody.getContentType() + "] Start posting data ...");
					}
					sout.write(initRequest.getBytes());
					requestBody.writeBody(sout);
					sout.flush();
					
				}
				finally {
					if (tr != null) {
						tr.unregister(sout);
					}
				}
				
				if (debug) {
					System.out.println(Logger.getPrefix() + getThreadName() + "[" + getLogName() + ".doPost][" + requestBody.getContentType() + "] Finished posting data ...");
				}
				
				sin = soc.getInputStream();
				sin = new java.io.BufferedInputStream(sin, 32 * 1024);
				// Wrapped last so the catch block can tell by its type whether a response stream
				// exists to abort.
				sin = new HttpResponseStream(soc, sin, sout);
				
				if (debug) {
					System.out.println(Logger.getPrefix() + getThreadName() + "[" + getLogName() + ".doPost][" + requestBody.getContentType() + "] Start reading HTTP header ...");
				}
				String[] responseHeaders = readHttpHeader(sin);
				if (debug) {
					System.out.println(Logger.getPrefix() + getThreadName() + "[" + getLogName() + ".doPost][" + requestBody.getContentType() + "] Finished reading HTTP header ...");
				}
				// Cookies are parsed before the status check, so the list is refreshed even for a
				// non-200 reply. parseCookies accepts a null header array, and checkHttpStatus
				// turns null into HttpHeaderException before isKeepAlive, which does not check for
				// null, is reached.
				parseCookies(responseHeaders);
				// A non-200 status throws HttpHeaderException, which is an IOException, so it goes
				// through the same retry handling as a connection failure.
				checkHttpStatus(responseHeaders);
				
				int iContentLength = getContentLength(responseHeaders);
				boolean bKeepAlive = isKeepAlive(responseHeaders);
				
				boolean bChunked = isChunked(responseHeaders);
				// A declared length overrides chunking. With Content-Length: 512 and
				// Transfer-Encoding: chunked, the stream reads 512 plain bytes; the chunked flag
				// applies only when the length is absent and getContentLength returns -1.
				if (iContentLength < 0) {
					((HttpResponseStream) sin).setChunked(bChunked);
				}
				else {
					((HttpResponseStream) sin).setChunked(false);
				}
				
				if (debug) {
					System.out.println(Logger.getPrefix() + getThreadName() + "[" + getLogName() + ".doPost][" + requestBody.getContentType() + "]" + " KeepAlive: " + bKeepAlive + " Chunked: " + bChunked + " ContentLength: " + iContentLength);
				}
				
				((HttpResponseStream) sin).setContentLength(iContentLength);
				((HttpResponseStream) sin).setKeepAlive(bKeepAlive);
				// When the server sends Connection: close, the socket goes to connector.release
				// with false before the stream is handed to the caller.
				if (!bKeepAlive) {
					connector.release(soc, false);
				}
				
				if (debug) {
					System.out.println(Logger.getPrefix() + getThreadName() + "[" + getLogName() + ".doPost][" + requestBody.getContentType() + "]" + " Return InputStream to calling program." + " SocketLength: " + ((HttpResponseStream) sin).getSocketLength());
				}
				return sin;
			}
			catch (IOException ioe) {
				
				if (debug) {
					System.out.println(Logger.getPrefix() + getThreadName() + "[" + getLogName() + ".dopost][" + requestBody.getContentType() + "][IOException] " + ioe.getMessage());
				}
				
				// If the failure came after the response stream was built, abort tears it down.
				// Otherwise the socket and streams, any of which may still be null, are closed
				// directly.
				if (sin instanceof HttpResponseStream) {
					((HttpResponseStream) sin).abort();
				}
				else {
					HttpResponseStream.closeQuietly(soc, sin, sout);
				}
				connector.release(soc, true);
				
				// A failed connection that was not newly opened is retried on the same IP with a
				// fresh connect. ip and alIP stay unchanged for this retry.
				if (wsc != null && !wsc.isNewSocket()) {
					
					wsc = null;
					if (debug) {
						System.out.println(Logger.getPrefix() + getThreadName() + "[" + getLogName() + ".doPost][" + requestBody.getContentType() + "] Try again using new socket." + " Error=" + ioe.getMessage());
					}
					continue;
				}
				
				// A literal IP has no alternative addresses, so the error goes straight to the
				// caller.
				if (ipAlias == null) {
					
					if (debug) {
						System.out.println(Logger.getPrefix() + getThreadName() + "[" + getLogName() + ".doPost][" + requestBody.getContentType() + "]" + " Error='" + ioe.getMessage() + "'");
					}
					throw ioe;
				}
				
				// Takes getIp(true), or nextIp when that returns the address that just failed. It
				// keeps drawing while the candidate is already in alIP, so no address is tried
				// twice in one call apart from the same-IP retry above.
				do {
					String newIP = ipAlias.getIp(true);
					if (!ip.equals(newIP)) {
						
						ip = newIP;
					}
					else {
						
						ip = ipAlias.nextIp();
					}
					if (ip == null) {
						break;
					}
				} while (alIP.contains(ip));
				
				// No untried address remains. The alias is reset, and the most recent IOException,
				// not the first one, is what the caller sees.
				if (ip == null) {
					
					ipAlias.reset();
					
					if (debug) {
						System.out.println(Logger.getPrefix() + getThreadName() + "[" + getLogName() + ".doPost][" + requestBody.getContentType() + "]" + " Error='" + ioe.getMessage() + "'");
					}
					throw ioe;
				}
				
				alIP.add(ip);
				
				if (verbose || debug) {
					System.out.println(Logger.getPrefix() + getThreadName() + "[" + getLogName() + ".doPost][" + requestBody.getContentType() + "]" + " Try again with another IP " + ip + " because of " + ioe.getMessage());
				}
			}
			
		}
		
		// Reached only when the alias's first address was null, and in that case sin is still
		// null.
		return sin;
	}
	
	public InputStream doPost(String sHost, String sPort, String sPath, RequestBodyWriter writer, String sCookieMap) throws IOException {
		
		// Adapts the writer so that its getLength value becomes the Content-length header and its
		// write method produces the body.
		return doPost(sHost, sPort, sPath, new StreamRequestBody(this, writer), sCookieMap);
	}
	
	protected String getLogName() {
		
		// The identity hash is appended only in debug mode, so log lines from different client
		// instances can be told apart.
		return "Http" + (debug ? "@" + Integer.toHexString(hashCode()) : "");
	}
	
	protected static String getThreadName() {
		
		Thread t = Thread.currentThread();
		return t.getName() + "@" + t.getId();
	}
	
	protected String getProtocolPrefix() {
		
		return "http://";
	}
	
	/**
	 * Synchronized on the client, so threads sharing one instance connect one at a time. The base
	 * client passes mode "N" with empty proxy fields, and the subclasses override only this
	 * method.
	 */
	protected synchronized SocketConnection connectSocket(String ip, String hostname, String port, boolean multipleIPs) throws SocketException {
		
		SocketConnection wsc = connector.connect(ip, hostname, port, "", "", "", "", "N", multipleIPs);
		
		configureSocket(wsc.getSocket());
		
		return wsc;
	}
	
	protected void configureSocket(Socket soc) throws SocketException {
		
		// The timeout applies to every blocking read, including readHttpHeader and the caller's
		// reads of the returned stream. A read that runs past it throws SocketTimeoutException.
		soc.setSoTimeout(timeout);
		
		int size = 32 * 1024;
		soc.setReceiveBufferSize(size);
		soc.setSendBufferSize(size);
	}
	
	protected String buildRequestHeader(String sURL, String sHost, String sPort, boolean bPost, int iContentLength, String sCookieMap) {
		
		// A blank or whitespace-only name counts as absent, so no Basic header is sent for it. The
		// password is concatenated as given, so a null password is encoded as the text user:null.
		boolean isNoProxyAuth = proxyUser == null || "".equals(proxyUser.trim());
		boolean isNoAuth = user == null || "".equals(user.trim());
		
		String sProxyBasicAuthorization = null;
		String sBasicAuthorization = null;
		
		if (!isNoProxyAuth) {
			
			String sPlain = proxyUser + ":" + proxyPassword;
			// Converted to bytes with the platform default charset before Base64 encoding.
			sProxyBasicAuthorization = "Basic " + Base64.encode(sPlain.getBytes());
		}
		
		if (!isNoAuth) {
			
			String sPlain = user + ":" + password;
			sBasicAuthorization = "Basic " + Base64.encode(sPlain.getBytes());
		}
		
		String sResult = "";
		// doPost always passes true, so requests it sends always take this branch.
		if (bPost) {
			
			sResult += "POST " + sURL + " " + "HTTP/1.1" + "\r\n";
			if (proxyMode) {
				
				sResult += "User-Agent: " + userAgent + "\r\n";
				sResult += isNoProxyAuth ? "" : "Proxy-Authorization: " + sProxyBasicAuthorization + "\r\n";
				sResult += "Pragma: no-cache" + "\r\n";
			}
			else {
				
				sResult += "User-Agent: " + userAgent + "\r\n";
			}
			
			sResult += "Content-type: application/x-www-form-urlencoded; charset=" + "UTF8" + "\r\n";
			
			sResult += "Content-length: " + Integer.toString(iContentLength) + "\r\n";
			
			sResult += isNoAuth ? "" : "Authorization: " + sBasicAuthorization + "\r\n";
			
			sResult += "Accept: " + "* /*" + "\r\n";
			sResult += "Accept-Language: en-us" + "\r\n";
			sResult += "Connection: Keep-Alive" + "\r\n";
			sResult += "Proxy-Connection: Keep-Alive" + "\r\n";
			sResult += "Host: " + sHost + ":" + sPort + "\r\n";
		}
		else {
			
			sResult += "GET " + sURL + " " + "HTTP/1.1" + "\r\n";
			if (proxyMode) {
				
				sResult += "User-Agent: " + userAgent + "\r\n";
				sResult += isNoProxyAuth ? "" : "Proxy-Authorization: " + sProxyBasicAuthorization + "\r\n";
				sResult += "Pragma: no-cache" + "\r\n";
			}
			else {
				
				sResult += "User-Agent: " + userAgent + "\r\n";
			}
			
			sResult += "Content-type: application/x-www-form-urlencoded; charset=" + "UTF8" + "\r\n";
			
			sResult += "Content-Length: 0\r\n";
			
			sResult += "Accept: " + "* /*" + "\r\n";
			sResult += isNoAuth ? "" : "Authorization: " + sBasicAuthorization + "\r\n";
			sResult += "Accept-Language: en-us" + "\r\n";
			sResult += "Host: " + sHost + ":" + sPort + "\r\n";
			sResult += "Connection: Keep-Alive" + "\r\n";
			sResult += "Proxy-Connection: Keep-Alive" + "\r\n";
		}
		
		// A null or empty cookie string adds no Cookie line; any other value is sent exactly as
		// given.
		if (sCookieMap != null && !"".equals(sCookieMap)) {
			
			sResult += "Cookie: " + sCookieMap + "\r\n";
		}
		// This blank line ends the header block, and doPost writes the body right after it.
		sResult += "\r\n";
		
		return sResult;
	}
	
	/**
	 * Reads one byte at a time so nothing past the header is taken from is, which leaves the body
	 * for the response stream. Each byte becomes a char of the same value, 0 to 255.
	 */
	private static String[] readHttpHeader(InputStream is) throws IOException {
		
		StringBuffer readbuf = new StringBuffer(1024);
		
		int r;
		char prev3;
		char prev2;
		char prev1;
		
		prev3 = 0;
		prev2 = prev1 = 0;
		
		try {
			while ((r = is.read()) != -1) {
				
				char ch = (char) r;
				
				readbuf.append(ch);
				
				// Matches when the last four characters are CR LF CR LF, then splits the whole
				// buffer into lines with the status line first. If the stream ends before that,
				// the method returns null.
				if (prev3 == '\r' && prev2 == '\n' && prev1 == '\r' && ch == '\n') {
					
					// complete Header
					
					return StringUtils.split(readbuf.toString(), "\r\n");
				}
				
				prev3 = prev2;
				prev2 = prev1;
				prev1 = ch;
			}
			
		}
		finally {
			if (trace) {
				
				System.out.println(Logger.getPrefix() + getThreadName() + "[readHttpHeader] End Read Header");
			}
		}
		return null;
	}
	
	private static boolean isKeepAlive(String[] headerStrings) {
		
		for (int i = 0; i < headerStrings.length; i++) {
			
			if (trace) {
				
				System.out.println(Logger.getPrefix() + getThreadName() + "[isKeepAlive]: " + headerStrings[i]);
			}
			
			// A line matches only when it equals the text exactly, ignoring case. "connection:
			// CLOSE" ends keep-alive, but "Connection: close, TE" does not, and a missing
			// Connection header means keep-alive.
			if ("Connection: close".equalsIgnoreCase(headerStrings[i]) || "Proxy-Connection: close".equalsIgnoreCase(headerStrings[i])) {
				
				if (trace) {
					
					System.out.println(Logger.getPrefix() + getThreadName() + "[isKeepAlive]: Die");
				}
				return false;
			}
		}
		
		return true;
	}
	
	private static boolean isChunked(String[] headerStrings) {
		
		if (headerStrings != null) {
			
			for (int i = 0; i < headerStrings.length; i++) {
				
				// Uses the same exact-line rule: "Transfer-Encoding: gzip, chunked" is not treated
				// as chunked.
				if ("Transfer-Encoding: chunked".equalsIgnoreCase(headerStrings[i])) {
					
					return true;
				}
			}
		}
		
		return false;
	}
	
	private static void checkHttpStatus(String[] headerStrings) throws HttpHeaderException {
		
		if (headerStrings == null) {
			
			throw new HttpHeaderException(getThreadName() + "[Err] The HTTP header is null.");
		}
		else {
			
			// Only a 200 status line with the reason text OK, under HTTP/1.1 or HTTP/1.0, passes.
			// "HTTP/1.1 200 Success" and any 204 are rejected, and the exception message lists
			// every header line.
			if (!"HTTP/1.1 200 OK".equalsIgnoreCase(headerStrings[0]) && !"HTTP/1.0 200 OK".equalsIgnoreCase(headerStrings[0])) {
				
				StringBuffer sbReturned = new StringBuffer(256);
				sbReturned.append(getThreadName()).append("[Err] HTTP headers returned are '").append(headerStrings[0]).append("'");
				for (int i = 1; i < headerStrings.length; i++) {
					
					sbReturned.append(", '").append(headerStrings[i]).append("'");
				}
				
				throw new HttpHeaderException(sbReturned.toString());
			}
		}
	}
	
	private static int getContentLength(String[] headerStrings) {
		
		int index;
		
		if (headerStrings != null) {
			
			for (int i = 0; i < headerStrings.length; i++) {
				
				// The name match is case-sensitive and can occur anywhere in the line.
				// "Content-Length: 512" gives 512, while "content-length: 512" is not found and -1
				// is returned. A non-numeric value makes parseInt throw NumberFormatException,
				// which is not an IOException.
				if ((index = headerStrings[i].indexOf("Content-Length: ")) >= 0) {
					
					int iBegin = index + "Content-Length: ".length();
					int iEnd = headerStrings[i].length();
					
					String sSubString = headerStrings[i].substring(iBegin, iEnd);
					
					return Integer.parseInt(sSubString.trim());
				}
				
			}
		}
		
		return -1;
	}
	
	private void parseCookies(String[] headerStrings) {
		
		String sCookie = "set-cookie";
		
		cookies.clear();
		
		if (headerStrings != null) {
			
			for (int i = 0; i < headerStrings.length; i++) {
				
				if (headerStrings[i].toLowerCase(Locale.US).startsWith(sCookie)) {
					
					if (trace) {
						System.out.println(Logger.getPrefix() + getThreadName() + "[Http.parseCookie] Found '" + headerStrings[i] + "'");
					}
					
					// Skips the ten characters of set-cookie plus the colon after them, then
					// splits on semicolons. The first segment is taken as the cookie's value; of
					// the attributes, only secure, expires, domain and path are kept.
					String[] arCookies = StringUtils.split(headerStrings[i].substring(sCookie.length() + 1), ";");
					
					String sDomain = "";
					String sExpiry = "";
					String sPath = "";
					String sMap = null;
					boolean bSecure = false;
					
					sMap = arCookies[0]; // parameter must exists
					
					for (int j = 1; j < arCookies.length; j++) {
						
						if ("secure".equalsIgnoreCase(arCookies[j].toLowerCase(Locale.US))) {
							
							bSecure = true;
						}
						else if (arCookies[j].indexOf('=') > 0) {
							
							String[] arValue = StringUtils.split(arCookies[j], "=");
							if ("expires".equalsIgnoreCase(arValue[0].toLowerCase(Locale.US).trim())) {
								
								sExpiry = arValue[1];
							}
							else if ("domain".equalsIgnoreCase(arValue[0].toLowerCase(Locale.US).trim())) {
								
								sDomain = arValue[1];
							}
							else if ("path".equalsIgnoreCase(arValue[0].toLowerCase(Locale.US).trim())) {
								
								sPath = arValue[1];
							}
						}
					}
					
					if (trace) {
						System.out.println(Logger.getPrefix() + getThreadName() + "[Http.parseCookie] Map='" + sMap + "'");
					}
					Cookie cookie = new Cookie(sMap, sExpiry, sPath, sDomain, bSecure);
					cookies.add(cookie);
				}
			}
		}
	}
	
	public static boolean isIpAddress(String sHost) {
		
		if (sHost == null) {
			
			return false;
		}
		
		String[] arParts = StringUtils.split(sHost, ".");
		if (arParts == null || arParts.length != 4) {
			
			return false;
		}
		
		for (int i = 0; i < arParts.length; i++) {
			
			try {
				
				int iPart = Integer.parseInt(arParts[i]);
				if (iPart < 0 || iPart > 255) {
					
					return false;
				}
			}
			catch (NumberFormatException nfe) {
				
				return false;
			}
		}
		return true;
	}
	
	public IpAlias getIpAlias(String sHostname) {
		
		if (sHostname == null) {
			
			System.out.println(Logger.getPrefix() + getThreadName() + "Hostname is null");
			return null;
		}
		
		// Holding the list lock keeps lookups from interleaving with addIpAlias. The hostname
		// comparison is exact and case-sensitive.
		synchronized (ipAliases) {
			
			Iterator itrIPA = ipAliases.iterator();
			while (itrIPA.hasNext()) {
				
				IpAlias ipa = (IpAlias) itrIPA.next();
				
				if (verbose || trace) {
					System.out.println(Logger.getPrefix() + getThreadName() + "sHostname: " + sHostname);
					System.out.println(Logger.getPrefix() + getThreadName() + "ipa.getHostname(): " + ipa.getHostname());
				}
				if (sHostname.equals(ipa.getHostname())) {
					
					return ipa;
				}
			}
		}
		
		return null;
	}
	
	public void addIpAlias(String sHostname) throws UnknownHostException {
		
		if (sHostname == null) {
			return;
		}
		
		// Constructed outside the lock, which is the only step here that can throw
		// UnknownHostException. If it throws, nothing is added.
		IpAlias ipa = new IpAlias(sHostname);
		synchronized (ipAliases) {
			
			ipAliases.add(ipa);
		}
	}
	
	/**
	 * Set the exception cause through reflection
	 * 
	 * @param ex
	 * @param cause
	 */
	static void setCause(Exception ex, Exception cause) {
		
		@SuppressWarnings({ "rawtypes", "unchecked" })
		Class[] params = new Class[] { cause.getClass() };
		
		try {
			// initCause is looked up with the runtime class of cause as its parameter type. Any
			// Throwable from the lookup or the call is ignored, and ex is left unchanged.
			ex.getClass().getMethod("initCause", params).invoke(ex, new Object[] { cause });
		}
		catch (Throwable t) {
			
			// ignored
		}
	}
}
