/*
 * Immutable value object for a database server connection: server, database, user, password and
 * one extra string. `clone` and `equals` both work on all five fields.
 */
package com.ixdaria.obc;

public class ServerInfo3
{
    private String serverName;
    private String databaseName;
    private String userName;
    private String password;
    /**
     * This initializer is always replaced by the constructor argument, which may be null.
     */
    private String extra = "";
    
    public ServerInfo3( String serverName, String databaseName, String userName, String password, String extra)
    {
        this.serverName = serverName;
        this.databaseName = databaseName;
        this.userName = userName;
        this.password = password;
        this.extra = extra;
    }
    
    public final String getServerName()
    {
        return serverName;
    }

    public final String getDatabaseName()
    {
        return databaseName;
    }
    
    public final String getUserName()
    {
        return userName;
    }
    
    public final String getPassword()
    {
        return password;
    }
    
    public final String getExtra()
    {
        return extra;
    }
    
    public final Object clone()
    {
        // Builds a new instance from the same five references, not through `Object.clone`.
        return new ServerInfo3( serverName, databaseName, userName, password, extra);
    }
    
    public final boolean equals( Object obj )
    {
        ServerInfo3 si = (ServerInfo3)obj;
        // Two instances are equal only when all five strings match exactly, including case.
        return serverName.equals(si.getServerName()) && databaseName.equals(si.getDatabaseName())
                && userName.equals(si.getUserName()) && password.equals(si.getPassword())
                && extra.equals(si.getExtra());
    }
}
