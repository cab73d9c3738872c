/*
 * Pool of SocketPack entries that lets callers reuse connections keyed by target and proxy
 * settings. Every method that touches the list is synchronized on the pool, so checkout, return
 * and removal never interleave. getSocket hands out an idle, unexpired pack with matching settings
 * and marks it in use; otherwise it builds and registers a new pack. updateSocketIn and
 * removeSocketFrom let package code release a pack or drop it, optionally closing its socket.
 */
package com.ixdaria.backup;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

public class SocketPool
{
    /**
     * Holds SocketPack entries; each entry's available flag tells whether it is checked out.
     */
    private ArrayList sockets = null;

    public SocketPool()
    {
        this.sockets = new ArrayList();
    }

    /**
     * Scans in insertion order and returns the first match, so among several idle matching packs
     * the oldest wins.
     */
    public final synchronized SocketPack getSocket(String hostAddress, String hostName, String port, String proxyHost, String proxyPort, String proxyUsername, String proxyPassword, String connectionType)
    {
        Iterator iterator = this.sockets.iterator();
        while (iterator.hasNext())
        {
            SocketPack socketPack = (SocketPack)iterator.next();

            boolean available = socketPack.isAvailable();
            boolean expired = SocketPack.isSocketExpired(socketPack);
            Socket socket = socketPack.getSocket();
            // In-use packs are skipped but kept, and stay until released or removed.
            if (!available)
            {
                if (DebugConfig.verbose)
                {
                    String message = new StringBuffer().append(DateUtil.getLogPrefix()).append(Thread.currentThread().getName()).append("[SocketList.getSocket] Socket in use, ").append(socket.toString()).toString();
                    System.out.println(message);
                }

                continue;
            }

            // Expired idle packs are closed and removed through the iterator, which avoids
            // ConcurrentModificationException. closeSocket throws NullPointerException if the pack
            // holds no socket.
            if (expired)
            {
                if (DebugConfig.verbose)
                {
                    String message = new StringBuffer().append(DateUtil.getLogPrefix()).append(Thread.currentThread().getName()).append("[SocketList.getSocket] Socket timed out, ").append(socket.toString()).toString();
                    System.out.println(message);
                }
                closeSocket(socket);
                iterator.remove();

                continue;
            }
            String packHostIp = socketPack.getHostIp();
            String packHostName = socketPack.getHostName();
            String packPort = socketPack.getPort();
            String packType = socketPack.getConnectionType();

            // Direct types N and NS match on type, host IP and port, ignoring host name and proxy
            // fields. Example: a pack of type "ns" for host A on port 443 matches a request for
            // "NS" with host A and port 443, since every comparison ignores case.
            boolean directMatch = (packType.equalsIgnoreCase(connectionType)) && ((packType.equalsIgnoreCase("N")) || (packType.equalsIgnoreCase("NS"))) && (packHostIp.equalsIgnoreCase(hostAddress)) && (packPort.equalsIgnoreCase(port));

            // Proxy types match when the pack's host name and port equal the target's and its proxy
            // host and proxy port equal the requested proxy's. Any other connection type never
            // matches and always gets a new pack.
            boolean proxyMatch = (packType.equalsIgnoreCase(connectionType)) && ((packType.equalsIgnoreCase("P")) || (packType.equalsIgnoreCase("PS")) || (packType.equalsIgnoreCase("S4")) || (packType.equalsIgnoreCase("S4S")) || (packType.equalsIgnoreCase("S5")) || (packType.equalsIgnoreCase("S5S"))) && (packHostName.equalsIgnoreCase(hostName)) && (packPort.equalsIgnoreCase(port)) && (socketPack.getProxyHost().equalsIgnoreCase(proxyHost)) && (socketPack.getProxyPort().equalsIgnoreCase(proxyPort));
            if ((directMatch) || (proxyMatch))
            {
                if (DebugConfig.verbose)
                {
                    String message = new StringBuffer().append(DateUtil.getLogPrefix()).append(Thread.currentThread().getName()).append("[SocketList.getSocket] Type '").append(connectionType).append("' socket found. Socket=").append(socket.toString()).toString();
                    System.out.println(message);
                }
                // Refreshing the pack's time and marking it unavailable before returning makes
                // later callers skip it until updateSocketIn releases it.
                socketPack.touch();
                socketPack.setAvailable(false);
                return socketPack;
            }
        }

        // Reached when nothing matched; the new pack is appended so that later calls can reuse it.
        return createSocket(hostAddress, hostName, port, proxyHost, proxyPort, proxyUsername, proxyPassword, connectionType);
    }

    private final synchronized SocketPack createSocket(String hostAddress, String hostName, String port, String proxyHost, String proxyPort, String proxyUsername, String proxyPassword, String connectionType)
    {
        if (DebugConfig.debug)
        {
            String message = new StringBuffer().append(DateUtil.getLogPrefix()).append(Thread.currentThread().getName()).append("[SocketList.getNewSocket] Get New ").append(connectionType).append(" socket").toString();
            System.out.println(message);
        }
        Socket socket = null;

        // The pack also takes the proxy credentials, which matching never compares.
        SocketPack socketPack = new SocketPack(connectionType, hostAddress, hostName, port, proxyHost, proxyPort, proxyUsername, proxyPassword);

        addSocket(socketPack);

        return socketPack;
    }



    private final synchronized void addSocket(SocketPack socketPack)
    {
        if (DebugConfig.verbose)
        {
            String message = new StringBuffer().append(DateUtil.getLogPrefix()).append(Thread.currentThread().getName()).append("[SocketList.addNewSocket]add new ").append(socketPack.getConnectionType()).append(" socket ").append(socketPack.getSocket().toString()).toString();
            System.out.println(message);
        }
        this.sockets.add(socketPack);
    }

    /**
     * Sets the flag on the pack holding this exact socket instance; a null socket does nothing. If
     * reading a port throws, that pack is dropped and closed and the scan goes on.
     */
    private final synchronized void updateSocketAvailability(Socket socket, boolean available) {

        if (socket == null)
            return;
        Iterator iterator = this.sockets.iterator();
        while (iterator.hasNext())
        {
            SocketPack socketPack = (SocketPack)iterator.next();
            Socket packSocket = socketPack.getSocket();
            try
            {
                if ((packSocket == socket) && (socket.getLocalPort() == packSocket.getLocalPort()))
                {
                    socketPack.setAvailable(available);
                    break;
                }
            }
            catch (Exception e)
            {
                if (DebugConfig.debug)
                {
                    String message = new StringBuffer().append(DateUtil.getLogPrefix()).append(Thread.currentThread().getName()).append("[Err][SocketList.updateSocketAvailability] Error=").append(e.getMessage()).toString();
                    System.out.println(message);
                }
                iterator.remove();
                closeSocket(packSocket);
            }
        }
    }

    /**
     * Removes at most one pack, the first holding this socket instance, and closes its socket
     * first when close is true. Errors are only logged in verbose mode.
     */
    private final synchronized void removeSocket(Socket socket, boolean close)
    {
        if (socket == null) return;
        try
        {
            Iterator iterator = this.sockets.iterator();
            while (iterator.hasNext())
            {
                SocketPack socketPack = (SocketPack)iterator.next();
                Socket packSocket = socketPack.getSocket();
                if ((packSocket == socket) && (socket.getLocalPort() == packSocket.getLocalPort())) {
                    if (DebugConfig.verbose)
                        System.out.println(new StringBuffer().append(DateUtil.getLogPrefix()).append(Thread.currentThread().getName()).append("[Socketlist.removeSocket] Removed Socket: ").append(socket).toString());
                    if (close)
                        closeSocket(socket);
                    iterator.remove();
                    return;
                }
            }
        }
        catch (Exception e)
        {
            if (DebugConfig.verbose)
                System.out.println(new StringBuffer().append(DateUtil.getLogPrefix()).append(Thread.currentThread().getName()).append("[Err][Socketlist.removeSocket] Error=").append(e.getMessage()).toString());
        }
    }

    /**
     * Null is rejected rather than ignored. Close failures are logged only in verbose mode.
     */
    private final synchronized void closeSocket(Socket socket) {
        if (socket == null) {
            throw new NullPointerException("[http][closeSocket]Socket is null.");
        }
        try {
            socket.close();
        } catch (Exception e) {
            if (DebugConfig.verbose)
                System.out.println(new StringBuffer().append(DateUtil.getLogPrefix()).append(Thread.currentThread().getName()).append("[Err][Socketlist.closeSocket] Socket=").append(socket).toString());
        }
    }

    /**
     * Static bridges that give package code access to the private synchronized methods; the pool
     * must not be null.
     */
    static final void removeSocketFrom(SocketPool pool, Socket socket, boolean close) {
        pool.removeSocket(socket, close);
    }

    static final void updateSocketIn(SocketPool pool, Socket socket, boolean available)
    {
        pool.updateSocketAvailability(socket, available);
    }
}
