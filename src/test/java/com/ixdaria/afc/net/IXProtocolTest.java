package com.ixdaria.afc.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * The handshakes against one-connection proxies on 127.0.0.1 that answer as the protocols do and
 * then echo one byte through the tunnel.
 */
class IXProtocolTest
{
	interface Proxy { void serve(Socket s) throws Exception; }

	private static ServerSocket start(final Proxy proxy) throws Exception
	{
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try (Socket s = server.accept()) { proxy.serve(s); } catch (Exception e) { }
		});
		t.setDaemon(true);
		t.start();
		return server;
	}

	private static String readLine(InputStream in) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') if (c != '\r') sb.append((char) c);
		return sb.toString();
	}

	@Test
	void httpProxyTunnelWithBasicAuthentication() throws Exception
	{
		final String[] request = new String[2];
		ServerSocket server = start(s -> {
			InputStream in = s.getInputStream();
			request[0] = readLine(in);
			String line;
			while ((line = readLine(in)).length() > 0)
				if (line.startsWith("Proxy-Authorization: ")) request[1] = line.substring(21);
			OutputStream out = s.getOutputStream();
			out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
			out.write(in.read());
		});
		try (Socket s = IXProtocol.getSocketThruProxy("backup.example", 443, "127.0.0.1", server.getLocalPort(), "u", "p"))
		{
			s.getOutputStream().write(7);
			assertEquals(7, s.getInputStream().read());
		}
		server.close();
		assertEquals("CONNECT backup.example:443 HTTP/1.0", request[0]);
		assertEquals("Basic " + Base64.getEncoder().encodeToString("u:p".getBytes()), request[1]);
	}

	@Test
	void httpProxyRefusalIsAProtocolError() throws Exception
	{
		ServerSocket server = start(s -> {
			InputStream in = s.getInputStream();
			while (readLine(in).length() > 0) { }
			s.getOutputStream().write("HTTP/1.0 407 Proxy Authentication Required\r\n\r\n".getBytes());
		});
		assertThrows(IXProtocolExpt.class, () -> IXProtocol.getSocketThruProxy("h", 80, "127.0.0.1", server.getLocalPort(), null, null));
		server.close();
	}

	@Test
	void socks5WithUserAndPassword() throws Exception
	{
		final String[] seen = new String[2];
		ServerSocket server = start(s -> {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte[] greeting = new byte[2 + 2];
			in.readFully(greeting);
			out.write(new byte[] { 5, 2 });
			in.readByte();
			byte[] user = new byte[in.readUnsignedByte()];
			in.readFully(user);
			byte[] pwd = new byte[in.readUnsignedByte()];
			in.readFully(pwd);
			seen[0] = new String(user) + ":" + new String(pwd);
			out.write(new byte[] { 1, 0 });
			byte[] head = new byte[4];
			in.readFully(head);
			byte[] host = new byte[in.readUnsignedByte()];
			in.readFully(host);
			seen[1] = new String(host) + ":" + in.readUnsignedShort();
			out.write(new byte[] { 5, 0, 0, 1, 127, 0, 0, 1, 0, 80 });
			out.write(in.read());
		});
		try (Socket s = IXProtocol.getSocketThruSocks("backup.example", 8443, "127.0.0.1", server.getLocalPort(), "u", "p"))
		{
			s.getOutputStream().write(9);
			assertEquals(9, s.getInputStream().read());
		}
		server.close();
		assertEquals("u:p", seen[0]);
		assertEquals("backup.example:8443", seen[1]);
	}
}
