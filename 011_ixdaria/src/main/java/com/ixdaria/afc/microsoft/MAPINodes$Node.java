/*
 * Abstract root of the node hierarchy; subclasses assign the protected fields directly and supply
 * the five accessors.
 */
package com.ixdaria.afc.microsoft;

public abstract class MAPINodes$Node
{
	protected String displayName;
	 protected String path;
	    protected String type;
	    protected boolean directory;
    
    abstract public String getDisplayName();
    
    abstract public String getEntryID();

    abstract public boolean isDir();

    abstract public String getPath();

    abstract public String getType(); 
}
