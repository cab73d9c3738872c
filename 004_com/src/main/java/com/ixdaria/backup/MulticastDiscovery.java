package com.ixdaria.backup;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;

public class MulticastDiscovery implements DiscoveryListener
{
    private static boolean running = false;

    private static DatagramSocket socket = null;

    private static ArrayList discoveredInfos = null;

    private static boolean socketClosed = false;

    private static VendorRequest protocol = null;

    public static final Collection discover(int timeout, int sendPort, int listenPort, VendorRequest proto) throws IOException
    {
        protocol = proto;
        DiscoverySender sender = new DiscoverySender(sendPort);

        byte[] request = protocol.toByteArray();
        running = true;
        discoveredInfos = new ArrayList();
        socket = new DatagramSocket(listenPort);
        socketClosed = false;
        socket.setSoTimeout(timeout);

        try
        {
            boolean requestSent = false;
            boolean isTimeoutExceed = false;
            while (running)
            {
                int x = 1024;
                // A new 1024-byte buffer is made for each packet, so the handler threads never
                // share a buffer; a longer datagram is cut to this size.
                byte[] buf = new byte[x];

                DatagramPacket dp = new DatagramPacket(buf, buf.length);

                try
                {
                    if (DiscoveryListener.DEBUG)
                        System.out.println("Listening response from multicast port " + listenPort);

                    if (!requestSent)
                    {
                        sender.send("255.255.255.255", request);
                        if (DiscoveryListener.DEBUG)
                            System.out.println("Sent request to " + sendPort);
                        requestSent = true;
                    }

                    socket.receive(dp);

                    if (DiscoveryListener.DEBUG)
                        System.out.println("[Auto Discovery Debug] packet received.");

                    // Any packet resets the timeout count, so the loop ends only after two
                    // timeouts in a row. Example: with a timeout of 3000, listening stops about
                    // 6000 ms after the last reply.
                    isTimeoutExceed = false;
                    new Thread(new DiscoveryResponseHandler(dp)).start();
                }
                catch (SocketTimeoutException ste)
                {
                    if (!isTimeoutExceed)
                    {
                        isTimeoutExceed = true;
                        continue;
                    }
                    break;
                }
            }
        }
        finally
        {
            // The socket is closed whether the loop ends by timeouts or by an exception.
            if (socket != null && socketClosed == false)
            {
                socket.close();
                socketClosed = true;
            }
        }

        return discoveredInfos;
    }

    private static final boolean handleResponse(byte[] response)
    {
        if (protocol != null)
        {
            // The reply is matched against the request id of the stored protocol.
            ConnectionSettingsBase csBase = new ConnectionSettingsBase(response, protocol.getRequestId());

            if (csBase.isValid())
            {
                ArrayList infos = discoveredInfos;
                synchronized (infos)
                {
                    // contains relies on ConnectionSettingsBase equality to keep a repeated reply
                    // from being added twice.
                    if (!infos.contains(csBase))
                    {
                        infos.add(csBase);
                        if (DiscoveryListener.DEBUG)
                            System.out.println("[Auto Discovery Debug]New info received.");
                    }
                }
                // Returns true for every valid reply, including a duplicate; returns false for an
                // invalid reply or when no protocol has been set.
                return true;
            }
        }
        return false;
    }

    static final boolean receiveResponse(byte[] response)
    {
        return handleResponse(response);
    }
}
