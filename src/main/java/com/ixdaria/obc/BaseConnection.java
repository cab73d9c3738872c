package com.ixdaria.obc;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A connection that fetches a URL over a socket of its own (see SocketPack): a plain socket here,
 * an SSL one in HttpsConnection2. The request is sent as HTTP/1.0, so the server closes the
 * connection after the reply and the reply body is what is left of the stream.
 */
public class BaseConnection
{
	protected final SocketPool connector = new SocketPool();

	protected String proxyHost;
	protected String proxyPort;
	protected String proxyUser;
	protected String proxyPassword;
	protected int timeoutMillis;
	protected String domainName;
	protected String userName;

	private Socket socket;

	public BaseConnection()
	{
		this("", "0", null, null, 300000, null, null);
	}

	public BaseConnection(String proxyHost, String proxyPort, String proxyUser, String proxyPassword, int timeoutMillis,
		String domainName, String userName)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPassword = proxyPassword;
		this.timeoutMillis = timeoutMillis;
		this.domainName = domainName;
		this.userName = userName;
	}

	protected void setSocket(Socket socket)
	{
		this.socket = socket;
	}

	protected String getScheme()
	{
		return "http://";
	}

	protected String getDefaultPort()
	{
		return "80";
	}

	/**
	 * Opens the socket to the host.
	 */
	protected SocketPack requestSession(String host, String port, String hostName) throws SocketException
	{
		SocketPack socketPack = connector.openSocket(host, port, hostName, "", "", "", "", "N");
		setSocket(socketPack.getSocket());
		return socketPack;
	}

	/**
	 * GETs the URL, sending the headers (name to value).
	 * @return the reply body, for the caller to close
	 */
	public InputStream openStream(String url, HashMap headers) throws IOException
	{
		URL u = new URL(url);
		String port = u.getPort() == -1 ? getDefaultPort() : Integer.toString(u.getPort());
		requestSession(u.getHost(), port, u.getHost());
		if (socket == null)
		{
			throw new IOException("[BaseConnection.openStream] Cannot connect to " + u.getHost() + ":" + port);
		}
		try
		{
			socket.setSoTimeout(timeoutMillis);
			StringBuffer request = new StringBuffer();
			request.append("GET ").append(u.getFile().length() == 0 ? "/" : u.getFile()).append(" HTTP/1.0\r\n");
			request.append("Host: ").append(u.getHost()).append(':').append(port).append("\r\n");
			Iterator iter = headers.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry e = (Map.Entry) iter.next();
				request.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
			}
			request.append("\r\n");
			OutputStream out = socket.getOutputStream();
			out.write(request.toString().getBytes(StandardCharsets.UTF_8));
			out.flush();

			InputStream in = new BufferedInputStream(socket.getInputStream());
			String status = readLine(in);
			if (status == null || status.indexOf(" 200") == -1)
			{
				socket.close();
				throw new IOException("[BaseConnection.openStream] " + url + ": " + status);
			}
			String line;
			while ((line = readLine(in)) != null && line.length() > 0)
			{
				// the reply headers are not used
			}
			return in;
		}
		catch (IOException ex)
		{
			try
			{
				socket.close();
			}
			catch (IOException ignored)
			{
			}
			throw ex;
		}
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
		{
			if (c != '\r')
			{
				line.write(c);
			}
		}
		if (c == -1 && line.size() == 0)
		{
			return null;
		}
		return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
	}
}
