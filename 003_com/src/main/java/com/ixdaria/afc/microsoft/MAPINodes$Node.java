/*
 * Abstract base whose protected fields subclasses assign directly in their constructors; each
 * subclass supplies the five accessors, including the entry ID.
 */
package com.ixdaria.afc.microsoft;

/**
 * Abstract implementation of MAPI Node object
 */
public abstract class MAPINodes$Node
{
  protected String  	sType;
  protected boolean 	bDir;
  protected String  	sPath;
  protected String		sDisplayName;

  public MAPINodes$Node()
  {
  }

  abstract public String  	getType();

  abstract public boolean 	isDir();

  abstract public String  	getPath();

  abstract public String  	getEntryID();
  
  abstract public		String 		getDisplayName();
}
