package com.ixdaria.backup;

import java.net.SocketException;

/**
 * HTTPS connection to the backup server.
 */

public class HttpsTransport extends HttpConnectionBase
{
    /**
     * Constructs a new HTTPS connection.
     */
    public HttpsTransport( String httpsHost, String privateKey )
    {
        // The third argument defaults to 300000 and is passed to the base class as
        // protocolVersion.
        this(httpsHost, privateKey, 300000);

    }

    public HttpsTransport( String httpsHost, String privateKey, int protocolVersion )
    {
        super(httpsHost, privateKey, protocolVersion);
    }

    /**
     * Logs in to the server and keeps the session id of the result.
     */
    protected final ConnectionResult connect(
            String httpsHost,
            String loginRequest,
            String loginType) throws SocketException
    {
        // The two empty strings and "S4S" are fixed login arguments. The session id from the
        // result is stored before returning, so later requests on this connection carry it.
        ConnectionResult r = HttpClient.login(
                                      httpsHost,
                                      loginRequest,
                                      loginType,
                                      loginId,
                                      loginKey,
                                      "",
                                      "",
                                      "S4S");
        setSessionId(r.getSessionId());
        return r;
    }

    protected final String getProtocol()
    {
        return "https://";
    }

    protected final String getPort()
    {
        return "443";
    }
}
