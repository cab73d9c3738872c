package com.ixdaria.encryptedio;

/**
 * This is a java Bean to contain information about a server endpoint configuration.
 * 
 */
public class ServerEndpoint
{

    /** The user name used to authenticate with this endpoint. */
    protected String userName = "";

    /** The password used to authenticate with this endpoint. */
    protected String password = "";

    /** The protocol to use when connecting to the endpoint. */
    protected String protocol = "http";

    /** The hostname of the endpoint. */
    protected String host = "";

    /** The port number of the endpoint. */
    protected String port = "";

    /** Empty constructor. */
    public ServerEndpoint()
    {
    }

    /**
     * Constructor.
     * 
     * @param protocol The protocol used to connect.
     * @param host The hostname of the endpoint.
     * @param port The port number of the endpoint.
     */
    public ServerEndpoint(String protocol, String host, String port)
    {
        // Protocol must be set before port, because setPort picks the default port from the
        // protocol; in the other order an https endpoint would get 80.
        setProtocol(protocol);
        setHost(host);
        setPort(port);
    }

    /**
     * Constructor.
     * 
     * @param userName The user name used to authenticate with this endpoint.
     * @param password The password used to authenticate with this endpoint.
     * @param protocol The protocol used to connect.
     * @param host The hostname of the endpoint.
     * @param port The port number of the endpoint.
     */
    public ServerEndpoint(String userName, String password, String protocol, String host, String port)
    {
        // Goes through the three-argument constructor so the protocol-before-port order still
        // holds.
        this(protocol, host, port);
        setUserName(userName);
        setPassword(password);
    }

    /**
     * Returns the user name used to authenticate with this endpoint.
     * 
     * @return The user name used to authenticate with this endpoint.
     */
    public String getUserName()
    {
        return userName;
    }

    /**
     * Sets the user name used to authenticate with this endpoint.
     * 
     * @param userName The user name used to authenticate with this endpoint.
     */
    public void setUserName(String userName)
    {
        this.userName = (userName != null) ? userName : "";
    }

    /**
     * Returns The password used to authenticate with this endpoint.
     * 
     * @return The password used to authenticate with this endpoint.
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * Sets the password used to authenticate with this endpoint.
     * 
     * @param password The password used to authenticate with this endpoint.
     */
    public void setPassword(String password)
    {
        this.password = (password != null) ? password : "";
    }

    /**
     * Returns the protocol to use when connecting to the endpoint.
     * 
     * @return The protocol to use when connecting to the endpoint.
     */
    public String getProtocol()
    {
        return protocol;
    }

    /**
     * Sets the protocol to use when connecting to the endpoint. If the protocol is anything other
     * than &quot;https&quot;, &quot;http&quot; is assumed.
     * 
     * @param protocol The protocol to use when connecting to the endpoint.
     */
    public void setProtocol(String protocol)
    {
        // Any value other than "https" in any case, including null, becomes "http".
        this.protocol = ("https".equalsIgnoreCase(protocol)) ? "https" : "http";
    }

    /**
     * Returns the hostname of the endpoint.
     * 
     * @return The hostname of the endpoint.
     */
    public String getHost()
    {
        return host;
    }

    /**
     * Sets the hostname of the endpoint.
     * 
     * @param host The hostname of the endpoint.
     */
    public void setHost(String host)
    {
        // Setters store "" for null, so the string fields are never null and equals can call them
        // directly.
        this.host = (host != null) ? host : "";
    }

    /**
     * Returns the port number used to connect to the endpoint.
     * 
     * @return The port number used to connect to the endpoint.
     */
    public String getPort()
    {
        return port;
    }

    /**
     * Sets the port number used to connect to the endpoint. If this parameter is not specified, the
     * default port for the selected protocol is assumed.
     * 
     * @param port The port number used to connect to the endpoint.
     */
    public void setPort(String port)
    {
        // The port is trimmed, and blank or null becomes "443" for https or "80" otherwise; for
        // example, "  " on an https endpoint gives "443". A later setProtocol does not change the
        // port, and the empty constructor leaves the port "".
        this.port = (port != null) ? port.trim() : "";
        if ("".equals(this.port)) this.port = ("https".equals(this.protocol)) ? "443" : "80";
    }

    /**
     * Compares two endpoints.
     * 
     * @param o An endpoint to compare against.
     * @return <code>true</code> if this and the endpoint specified are the same.
     */
    public boolean equals(Object o)
    {
        // All five fields count, including user name and password; null or any other type gives
        // false.
        if (!(o instanceof ServerEndpoint)) return false;

        ServerEndpoint eo = (ServerEndpoint) o;
        return (userName.equals(eo.getUserName())
            && password.equals(eo.getPassword())
            && protocol.equals(eo.getProtocol())
            && host.equals(eo.getHost()) && port.equals(eo.getPort()));
    }

    /**
     * Returns a hash code consistent with equals.
     * 
     * @return A hash code built from all five fields.
     */
    public int hashCode()
    {
        int h = userName.hashCode();
        h = 31 * h + password.hashCode();
        h = 31 * h + protocol.hashCode();
        h = 31 * h + host.hashCode();
        h = 31 * h + port.hashCode();
        return h;
    }

    /**
     * Makes a clone of this endpoint.
     * 
     * @return A clone of this endpoint.
     */
    public Object clone()
    {
        // Builds through the constructor, then copies the port as is so the clone equals this one.
        ServerEndpoint copy = new ServerEndpoint(userName, password, protocol, host, port);
        copy.port = port;
        return copy;
    }

}
