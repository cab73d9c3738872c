/*
 * A Vector with a typed addItem that appends a BackupSetEntry2 through addElement.
 */
package com.ixdaria.encryptedio;

import java.util.Vector;

public class ElementVector extends Vector 
{    
  public ElementVector(int initialCapacity, int increment)
  {
    super(initialCapacity, increment);
  }
  
  public void addItem(BackupSetEntry2 item)
  {
    addElement(item);
  }
  
  
}
