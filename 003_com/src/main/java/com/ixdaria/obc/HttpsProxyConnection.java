/*
 * HTTPS connection that opens its socket through a proxy, optionally with a proxy login, building
 * on the socket handling of HttpsConnection2.
 */
package com.ixdaria.obc;

import java.net.SocketException;

/**
 * HTTPS connection handler going through a proxy.
 */
public class HttpsProxyConnection extends HttpsConnection2
{
    /**
     * Constructor for HttpsProxyConnection.
     */
    public HttpsProxyConnection(String protocol, String host, String proxyHost, String proxyPort)
    {
        // Defaults to a 300000 ms socket timeout and no proxy login.
        this(protocol, host, proxyHost, proxyPort, 300000, null, null);
    }


    /**
     * Constructor for HttpsProxyConnection.
     */
    public HttpsProxyConnection(String protocol, String host,
                                String proxyHost, String proxyPort,
                                int socketTimeout,
                                String proxyLoginId, String proxyLoginPassword)
    {
        // The parent takes the proxy details first, then the timeout, then the target protocol and
        // host.
        super(proxyHost, proxyPort, proxyLoginId, proxyLoginPassword, socketTimeout,
              protocol, host);
    }

    
    protected final SocketPack requestSession(String scheme, String host, String path) throws SocketException
    {
        // Opens the socket through the proxy address and credentials with the "PS" tag, and stores
        // it via setSocket before returning the pack so later requests use it.
        SocketPack pack= connector.openSocket(scheme, host, path, proxyHost, proxyPort, proxyUser, proxyPassword, "PS");
        setSocket(pack.getSocket());
        return pack;
    }

    protected final String getScheme() { return "https://"; }
    
    protected final String getDefaultPort() { return "443"; } 
}
