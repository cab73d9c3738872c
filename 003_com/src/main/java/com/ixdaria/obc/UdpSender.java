/*
 * Sends one UDP datagram per call to the port given at construction; each call resolves the host
 * and opens and closes its own socket, and synchronization serializes calls.
 */
package com.ixdaria.obc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpSender {
	private int port;

	public UdpSender( int port){
		this.port = port;
	}

	public final synchronized void sendDatagram(String host, byte[] data) throws IOException{
		DatagramSocket socket = new DatagramSocket();
		InetAddress address = InetAddress.getByName( host);

		socket.send(new DatagramPacket(data, data.length, address, port));

		socket.close();
	}
}
