/*
 * Holds a server name, path and user with getters only and no setters; the no-argument constructor
 * leaves all three as empty strings.
 */
package com.ixdaria.backup;

public class StringTriple
{
    private String serverName = "";
    private String serverPath = "";
    private String serverUser = "";

    public StringTriple()
    {
    }

    public StringTriple(String serverName, String serverPath, String serverUser)
    {
        // Arguments are stored as given, so a null here replaces the empty-string default.
        this.serverName = serverName;
        this.serverPath = serverPath;
        this.serverUser = serverUser;
    }

    public final String getServerName()
    {
        return serverName;
    }

    public final String getServerPath()
    {
        return serverPath;
    }

    public final String getServerUser()
    {
        return serverUser;
    }
}
