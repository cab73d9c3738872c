/*
 * Server-level node that stores the server name and fills the inherited type, path, directory flag
 * and display name. getType and getPath stay overridable so subclasses can return computed values.
 */
package com.ixdaria.afc.microsoft;

/**
 * Implementation of MAPI Node object (this is at Server level)
 */
public class MAPINodes$MAPINode extends MAPINodes$Node
{
  private String sServerName;

  public MAPINodes$MAPINode(String sServerName,
                           String sPath,
                           String sType,
                           boolean bDir,
                           String sDisplayName)
  {
    this.sServerName = sServerName;
    this.sPath       = sPath;
    this.sType       = sType;
    this.bDir        = bDir;
	  this.sDisplayName = sDisplayName;
  }

  public final String getServerName()
  {
    return sServerName;
  }

  public String
  getType()
  {
    return sType;
  }

  public final boolean
  isDir()
  {
    return bDir;
  }

  public String
  getPath()
  {
    return sPath;
  }

  public String getEntryID()
  {
    // Nodes without an entry ID report an empty string; MAPIMessageNode overrides this.
    return "";
  }

  public String getDisplayName()
  {
    return sDisplayName;
  }
  
}
