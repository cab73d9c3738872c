package com.ixdaria.obc;

import java.net.SocketException;

/**
 * HTTPS connection handler.
 */
public class HttpsConnection extends HttpsConnection2
{
    /**
     * Constructor for HttpsConnection.
     * 
     * @param protocol - communication protocol
     * @param host - remote gateway host name
     */
    public HttpsConnection(String protocol, String host)
    {
        // Falls back to a socket timeout of 300000 when none is given.
        this(protocol, host, 300000);
    }

    /**
     * Constructor for HttpsConnection.
     * 
     * @param protocol - communication protocol
     * @param host - remote gateway host name
     * @param socketTimeout - socket timeout
     */
    public HttpsConnection(String protocol, String host, int socketTimeout)
    {
        super(protocol, host, socketTimeout);
    }
    
    /**
     * Opens the session directly, with empty proxy login and the "S4S" tag. The socket is stored
     * before the pack is returned, so later calls see this connection.
     */
    protected final SocketPack requestSession(String scheme, String host, String path) throws SocketException
    {
        SocketPack pack= connector.openSocket(scheme, host, path, proxyHost, proxyPort, "", "", "S4S");
        setSocket(pack.getSocket());
        return pack;
    }

    protected final String getScheme() { return "https://"; }
    
    protected final String getDefaultPort() { return "443"; }    
}
