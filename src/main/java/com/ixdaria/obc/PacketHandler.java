package com.ixdaria.obc;

import java.net.DatagramPacket;

/**
 * Hands one reply received by the discovery to AutoDiscovery2, on its own thread, so the receiving
 * loop goes on at once. The reply's bytes are copied first: the loop receives the next reply into
 * the same packet.
 */
class PacketHandler implements Runnable
{
	private final byte[] data;

	PacketHandler(DatagramPacket packet)
	{
		data = new byte[packet.getLength()];
		System.arraycopy(packet.getData(), packet.getOffset(), data, 0, data.length);
	}

	public void run()
	{
		AutoDiscovery2.onPacket(data);
	}
}
