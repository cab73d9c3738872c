/*
 * Broadcasts a discovery request over UDP and gathers the distinct valid replies into a list.
 * discover puts the handler and a new result list in static fields, sends the handler's bytes once
 * to the broadcast address, then reads packets on its own socket and starts a new PacketHandler
 * thread for each one. handlePacket, also reachable through onPacket, turns the bytes into a
 * ServerConfig and adds it to the shared list under the list's lock.
 */
package com.ixdaria.obc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;

public class AutoDiscovery2 implements AutoDiscovery3
{

	private static DatagramSocket socket;

	private static ReportRequest resultHandler;

	private static ArrayList results;

	private static boolean listening;
	
	private static boolean socketClosed = false;

	/**
	 * Broadcast a discovery request and collect the valid replies until two
	 * read timeouts occur in a row.
	 * 
	 * @return collection of ServerConfig.
	 */
	public static final Collection discover(int readTimeout, int sendPort, int receivePort, ReportRequest handler) throws IOException
	{
		resultHandler = handler;

		UdpSender sender = new UdpSender(sendPort);

		byte[] data = resultHandler.toBytes();
		listening = true;
		// A new list is made on each call, so replies from an earlier discovery are not carried
		// into this one.
		results = new ArrayList();

		socket = new DatagramSocket(receivePort);
		socketClosed = false;
		socket.setSoTimeout(readTimeout);

		try
		{
			// sending lets the broadcast go out only on the first pass. nextRead marks that the
			// previous receive timed out and is cleared by each packet that arrives, so the loop
			// ends only after two timeouts in a row. With a 2000 ms timeout, the loop stops about
			// 4000 ms after the last reply.
			boolean sending = false;
			boolean nextRead = false;

			while (listening)
			{

				// goto sleep until receive reply or time-out
				int bufsize = 1024;
				byte[] recv = new byte[bufsize];
				DatagramPacket packet = new DatagramPacket(recv, recv.length);

				try
				{
					if (debugEnabled) System.out.println("Listening response from multicast port " + receivePort);

					if (!sending)
					{
						sender.sendDatagram("255.255.255.255", data);
						if (debugEnabled) System.out.println("Sent request to " + sendPort);
						sending = true;
					}

					socket.receive(packet);
					if (debugEnabled) System.out.println("[Auto Discovery Debug] packet received.");
					nextRead = false;

					new Thread(new PacketHandler(packet)).start();

				}
				catch (SocketTimeoutException e)
				{
					if (nextRead == false)
					{
						nextRead = true;
					}
					else
					{
						break;
					}

				}
			}

		}
		finally
		{
			// The socket is closed even when a send or receive throws, and socketClosed stops a
			// second close.
			if (socket != null && !socketClosed)
			{
				socket.close();
				socketClosed = true;
			}
		}

		return results;
	}

	private static final boolean handlePacket(byte[] byteRecv)
	{
		// Returns true for any valid reply, even one that is already in the list. Returns false
		// when no handler is set or the reply is invalid. Duplicates are found with contains, so
		// equal configs are kept only once.
		if (resultHandler != null)
		{
			ServerConfig sconfig = new ServerConfig(byteRecv, resultHandler.getRequestId());

			if (sconfig.isValid())
			{
				ArrayList list = results;
				synchronized (list)
				{
					if (!list.contains(sconfig))
					{
						list.add(sconfig);

						if (debugEnabled) System.out.println("[Auto Discovery Debug]New info received.");
					}
				}

				return true;
			}
		}

		return false;
	}

	final static boolean onPacket(byte[] bytes)
	{
		return handlePacket(bytes);
	}

}
