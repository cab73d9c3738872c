package com.ixdaria.afc.microsoft;

/**
 * A basic tree node such as a server or store entry. It has no entry ID, so its FileEntry key is
 * empty.
 */
public class MAPINodes$MAPINode extends MAPINodes$Node
{
    private String serverName;

    /**
     * The fields are assigned directly because Node has no constructor that takes them.
     */
    public MAPINodes$MAPINode(String sServerName, String path, String type, boolean dir, String sDisplayName)
    {
        this.serverName = sServerName; 
        this.path = path; 
        this.type = type; 
        this.dir = dir; 
        this.displayName = sDisplayName;
    }

    public String getServerName()
    {
        return this.serverName;
    }

    public void setServerName(String serverName)
    {
        this.serverName = serverName;
    }

    @Override
    public String getType()
    {
        return this.type;
    }

    @Override
    public boolean isDir()
    {
        return this.dir;
    }

    @Override
    public String getPath()
    {
        return this.path;
    }
    
    @Override
    public String getEntryID()
    {
        return "";
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }

}
