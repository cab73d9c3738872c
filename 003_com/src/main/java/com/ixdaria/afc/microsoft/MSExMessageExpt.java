/*
 * The message-only constructor prints its text to standard output with a "[JNI callback]" prefix.
 * The cause constructor appends the cause's message instead, and needs a non-null cause.
 */
package com.ixdaria.afc.microsoft;

public class MSExMessageExpt extends MSExchangeExpt
{
  static final MSExMessageRes MSEXMESSAGE_RES = new MSExMessageRes();
  
  public MSExMessageExpt()
  {
    super("Unspecified Exchange Message exception");
  }

  public MSExMessageExpt(String sMsg)
  {
    super(sMsg);
    System.out.println("[JNI callback]" + sMsg);
  }
  
  public MSExMessageExpt(String msg, Throwable t)
  {
    super(msg + " " + t.getMessage());
  }
}
