/*
 * Wraps a name string. Two items are equal when their names are equal, and toString returns the
 * name itself, so an item prints as its name.
 */
package com.ixdaria.encryptedio;

public class NameItem
{
	private String name;
	
  public NameItem(String name)
  {
    this.name = name;
  }
  
  public String getName()
  {
  	return name;
  }
  
  public boolean equals(Object obj)
  {
  	boolean retVal = false;
  	
  	if(obj == null)
  	{  		
  		return retVal;
  	}
  	
  	if(!(obj instanceof NameItem))
  	{	
  		return retVal;
  	}
  	
  	NameItem _nObj = (NameItem)obj;
  	
  	retVal = getName().equals(_nObj.getName());
  	
  	return retVal;
  }
  
  public String toString()
  {  
  	return name;
  }
  
}
