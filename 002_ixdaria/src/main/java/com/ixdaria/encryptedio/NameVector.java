/*
 * A Vector of NameItem entries, built from plain strings by addName.
 */
package com.ixdaria.encryptedio;

import java.util.Vector;

public class NameVector extends Vector 
{
  /**
   * @param i int
   * @param j int
   */
  public NameVector(int i, int j)
  {
    super(i, j);
  }
  
  public void addName(String name)
  {
    addElement(new NameItem(name));
  }
  
  /**
   * Returns false for null or for anything that is not a NameItem, so a plain String never
   * matches. Otherwise it scans in order and stops at the first equal item.
   */
  public boolean contains(Object obj)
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
  	
  	for(int i = 0; i < this.size(); i++)
  	{
  		NameItem _nObj = (NameItem)get(i);
  		
  		if(obj.equals(_nObj))
  		{	
  			retVal = true;
  			break;
  		}
  	}	
  	
  	return retVal;
  }
}
