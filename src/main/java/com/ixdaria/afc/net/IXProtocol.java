package com.ixdaria.afc.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Base64;

/**
 * Opens tunnels to a host through a proxy: an HTTP proxy (CONNECT, with Basic authentication
 * when a user is given) or a SOCKS 5 proxy (with user name and password authentication when a
 * user is given).
 */
public class IXProtocol
{
	/**
	 * Asks the HTTP proxy on the socket for a tunnel to the host and port. On return the socket
	 * carries the tunnel.
	 * @throws IXProtocolExpt if the proxy refuses
	 */
	public static void doProxyHandshake(Socket socket, String sHost, int iPort, String sUser, String sPassword)
		throws IOException, IXProtocolExpt
	{
		StringBuffer req = new StringBuffer();
		req.append("CONNECT ").append(sHost).append(':').append(iPort).append(" HTTP/1.0\r\n");
		req.append("Host: ").append(sHost).append(':').append(iPort).append("\r\n");
		if (sUser != null && sUser.length() > 0)
		{
			String token = sUser + ":" + (sPassword == null ? "" : sPassword);
			req.append("Proxy-Authorization: Basic ").append(Base64.getEncoder().encodeToString(token.getBytes("UTF-8"))).append("\r\n");
		}
		req.append("\r\n");
		OutputStream out = socket.getOutputStream();
		out.write(req.toString().getBytes("ISO-8859-1"));
		out.flush();

		InputStream in = socket.getInputStream();
		String statusLine = readLine(in);
		// skip the headers up to the empty line
		String line;
		do
		{
			line = readLine(in);
		}
		while (line.length() > 0);

		String[] parts = statusLine.split(" ");
		if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].equals("200"))
			throw new IXProtocolExpt("[IXProtocol.doProxyHandshake] Proxy refused the tunnel: " + statusLine);
	}

	/**
	 * Asks the SOCKS 5 proxy on the socket for a connection to the host and port. On return the
	 * socket carries the connection.
	 * @throws IXProtocolExpt if the proxy refuses or does not speak SOCKS 5
	 */
	public static void doSocksHandshake(Socket socket, String sHost, int iPort, String sUser, String sPassword)
		throws IOException, IXProtocolExpt
	{
		OutputStream out = socket.getOutputStream();
		InputStream in = socket.getInputStream();
		boolean auth = sUser != null && sUser.length() > 0;

		// greeting: version 5, the methods we offer (0 none, 2 user/password)
		out.write(auth ? new byte[] { 5, 2, 0, 2 } : new byte[] { 5, 1, 0 });
		out.flush();
		byte[] reply = readFully(in, 2);
		if (reply[0] != 5)
			throw new IXProtocolExpt("[IXProtocol.doSocksHandshake] Not a SOCKS 5 proxy");
		if (reply[1] == 2 && auth)
		{
			byte[] user = sUser.getBytes("UTF-8");
			byte[] pwd = (sPassword == null ? "" : sPassword).getBytes("UTF-8");
			ByteArrayOutputStream req = new ByteArrayOutputStream();
			req.write(1);
			req.write(user.length);
			req.write(user);
			req.write(pwd.length);
			req.write(pwd);
			out.write(req.toByteArray());
			out.flush();
			if (readFully(in, 2)[1] != 0)
				throw new IXProtocolExpt("[IXProtocol.doSocksHandshake] Proxy authentication failed");
		}
		else if (reply[1] != 0)
		{
			throw new IXProtocolExpt("[IXProtocol.doSocksHandshake] Proxy accepts none of the offered methods");
		}

		// connect by domain name
		byte[] host = sHost.getBytes("ISO-8859-1");
		ByteArrayOutputStream req = new ByteArrayOutputStream();
		req.write(new byte[] { 5, 1, 0, 3 });
		req.write(host.length);
		req.write(host);
		req.write((iPort >> 8) & 0xff);
		req.write(iPort & 0xff);
		out.write(req.toByteArray());
		out.flush();

		byte[] head = readFully(in, 4);
		if (head[1] != 0)
			throw new IXProtocolExpt("[IXProtocol.doSocksHandshake] Proxy refused the connection, code " + head[1]);
		// skip the bound address and port
		int addrLen = head[3] == 1 ? 4 : head[3] == 4 ? 16 : (readFully(in, 1)[0] & 0xff);
		readFully(in, addrLen + 2);
	}

	/** A socket to the host through the HTTP proxy. */
	public static Socket getSocketThruProxy(String sHost, int iPort, String sProxyHost, int iProxyPort, String sUser, String sPassword)
		throws IOException, IXProtocolExpt
	{
		Socket socket = new Socket(sProxyHost, iProxyPort);
		try
		{
			doProxyHandshake(socket, sHost, iPort, sUser, sPassword);
		}
		catch (IOException e)
		{
			socket.close();
			throw e;
		}
		catch (IXProtocolExpt e)
		{
			socket.close();
			throw e;
		}
		return socket;
	}

	/** A socket to the host through the SOCKS 5 proxy. */
	public static Socket getSocketThruSocks(String sHost, int iPort, String sSocksHost, int iSocksPort, String sUser, String sPassword)
		throws IOException, IXProtocolExpt
	{
		Socket socket = new Socket(sSocksHost, iSocksPort);
		try
		{
			doSocksHandshake(socket, sHost, iPort, sUser, sPassword);
		}
		catch (IOException e)
		{
			socket.close();
			throw e;
		}
		catch (IXProtocolExpt e)
		{
			socket.close();
			throw e;
		}
		return socket;
	}

	private static String readLine(InputStream in) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
		{
			if (c != '\r')
				sb.append((char) c);
		}
		if (c == -1 && sb.length() == 0)
			throw new IOException("[IXProtocol.readLine] Proxy closed the connection");
		return sb.toString();
	}

	private static byte[] readFully(InputStream in, int len) throws IOException
	{
		byte[] buf = new byte[len];
		int off = 0;
		while (off < len)
		{
			int n = in.read(buf, off, len - off);
			if (n < 0)
				throw new IOException("[IXProtocol.readFully] Proxy closed the connection");
			off += n;
		}
		return buf;
	}
}
