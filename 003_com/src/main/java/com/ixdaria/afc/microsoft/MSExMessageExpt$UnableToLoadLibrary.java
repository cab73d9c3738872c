/*
 * Exception whose default message is looked up through the shared MSExMessageRes under
 * UNABLE_TO_LOAD_DLL; the message-only constructors also print through the parent.
 */
package com.ixdaria.afc.microsoft;

public class MSExMessageExpt$UnableToLoadLibrary extends com.ixdaria.afc.microsoft.MSExMessageExpt
{
	public MSExMessageExpt$UnableToLoadLibrary()
	{
		this(MSExMessageExpt.MSEXMESSAGE_RES.getMessage(MSExMessageRes.UNABLE_TO_LOAD_DLL));
	}


  public MSExMessageExpt$UnableToLoadLibrary(String msg)
  {
    super(msg);
  }

  public MSExMessageExpt$UnableToLoadLibrary(String msg, Throwable t)
  {
    super(msg, t);
  }
}
