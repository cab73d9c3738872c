package com.ixdaria.afc.microsoft;

/**
 * The data common to every node. Subclasses fill the fields, and MAPINodes reads them through the
 * abstract getters.
 */
public abstract class MAPINodes$Node
{
    protected String type;
    protected boolean dir;
    protected String path;
    protected String displayName;
    
    public abstract String getType();
    public abstract boolean isDir();
    public abstract String getPath();
    public abstract String getEntryID();
    public abstract String getDisplayName();
}
