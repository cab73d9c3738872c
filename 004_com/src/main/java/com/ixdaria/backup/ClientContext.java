package com.ixdaria.backup;

/**
 * Holds one process-wide client in a static field.
 */
public class ClientContext
{
  /** The current client. */
  private static ObcConfig current = null;
  
  public ClientContext(){
  }
  
  public static final ObcConfig getCurrent(){
    return current;
  }
  
  public static final void setCurrent(ObcConfig config){
    current = config;
  }
  
  /**
   * Prefixes a name with "acb." or "obm.".
   */
  public static final String qualifyName(String name){
    // Null or empty names come back unchanged. "x" becomes "acb.x", or "obm.x" for an OBM client.
    if(name!=null && !"".equals(name)){
      String prefix= "acb.";
      if(isObm()){
        prefix= "obm.";
      }
      return prefix +name;
    } else{
      return name;
    }    
  }
  
  /**
   * Whether the current client is an OBM client; false if no client is set.
   */
  public static final boolean isObm(){
    if (current!=null){
      return current.isObm();
    } else {
      return false;
    }  
  }
  
  
  
}
