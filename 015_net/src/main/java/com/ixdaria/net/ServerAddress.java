package com.ixdaria.net;

/**
 * This class defines a server address. the address includes user name, password
 * (username/password authentication), protocol, host, and port.
 */

public class ServerAddress {

    protected String username = "";
    protected String password = "";
    protected String protocol = "http";
    protected String host = "";
    protected String port = "";

    /**
     * Constructor
     */

    public ServerAddress () {
    }

    /**
     * Constructor
     */

    public ServerAddress (String protocol, String host, String port) {
        // Protocol must be set before the port, because an empty port defaults from the protocol.
        setProtocol(protocol);
        setHost(host);
        setPort(port);
    }

    /**
     * Constructor
     */

    public ServerAddress (String username, String password, String protocol, String host, String port) {
        // Null username or password becomes "".
        this(protocol, host, port);
        setUsername(username);
        setPassword(password);
    }

    /**
     * Get the user name.
     */

    public String getUsername () {
        return username;
    }

    /**
     * Set the user name.
     */

    public void setUsername (String username) {
        this.username = (null!=username)? username : "";
    }

    /**
     * Get the password.
     */

    public String getPassword () {
        return password;
    }

    /**
     * Set the password.
     */

    public void setPassword (String password) {
        this.password = (null!=password)? password : "";
    }

    /**
     * Get the protocol.
     */

    public String getProtocol () {
        return protocol;
    }

    /**
     * Set the protocol.
     */

    public void setProtocol (String protocol){
        // Any value other than "https" (case-insensitive), including null, becomes "http". The
        // stored value is always lowercase.
        this.protocol = ("https".equalsIgnoreCase(protocol))? "https" : "http";
    }

    /**
     * Get the host.
     */

    public String getHost () {
        return host;
    }

    /**
     * Set the host.
     */
    public void setHost (String host) {
        this.host = (null!=host)? host : "";
    }

    /**
     * Get the port.
     */
    public String getPort () {
        return port;
    }

    /**
     * Set the port.
     */
    public void setPort (String port) {
    	// A null or blank port becomes "443" for https and "80" otherwise. For example, " " with
    	// https gives "443". Changing the protocol afterwards does not update the port.
    	this.port = (null!=port)? port.trim() : "";
    	if ("".equals(this.port)) {
    		this.port = (("https".equals(protocol)? "443" : "80"));
    	}
    }

    
    /**
     * Check if it is the same address with other.
     */
    public boolean equals(Object obj) {
        if (obj instanceof ServerAddress) {
            ServerAddress addr = (ServerAddress)obj;
            // All five fields must match, so the same host with different credentials is a
            // different address.
            return ( username.equals(addr.getUsername())
                    && this.password.equals(addr.getPassword())
                    && this.protocol.equals(addr.getProtocol())
                    && this.host.equals(addr.getHost())
                    && this.port.equals(addr.getPort())
                    );
        } else {
            return false;
        }
    }

    /**
     * Hash code consistent with equals.
     */
    public int hashCode() {
        int h = username.hashCode();
        h = 31 * h + password.hashCode();
        h = 31 * h + protocol.hashCode();
        h = 31 * h + host.hashCode();
        h = 31 * h + port.hashCode();
        return h;
    }

    /**
     * Duplicate this object.
     */
    public Object clone() {
        // Rebuilds through the constructor, which normalizes the values again.
        return new ServerAddress(this.username, this.password, this.protocol, this.host, this.port);
    }
}
