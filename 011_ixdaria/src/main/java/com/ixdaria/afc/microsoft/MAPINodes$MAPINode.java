/*
 * Concrete base node that fills the shared Node fields from its constructor and keeps the server
 * name. It returns an empty entry ID, which message nodes override with their encoded ID.
 */
package com.ixdaria.afc.microsoft;

public class MAPINodes$MAPINode extends MAPINodes$Node
{
	private String serverName;
	
	public MAPINodes$MAPINode(String in_sServerName, String in_sPath, String in_sType, boolean in_bIsDir, String in_sDisplayName)
   	{
		serverName = in_sServerName;
		path = in_sPath;
		type = in_sType;
    	directory = in_bIsDir;
    	displayName = in_sDisplayName;
   	}
     
	public String getDisplayName()
    {
    	return displayName;
    }
    
    public String getEntryID()
    {
    	return "";
    }

    public boolean isDir()
    {
    	return directory;
    }

    public String getPath()
    {
    	return path;
    }

    public String getServerName()
    {
    	return serverName;
    }

    public String getType()
    {
    	return type; 
    }
}
