/*
 * IOException whose message always starts with a fixed prefix; the no-argument form supplies a
 * default message.
 */
package com.ixdaria.obc;

import java.io.IOException;

public class HttpHeaderException extends IOException {
  
  public HttpHeaderException (){
    this ("Unknown exception");   
  }
  
  public HttpHeaderException (String msg){
    super ("[Http.HttpHeaderExpt] " + msg);
  }
  
}
