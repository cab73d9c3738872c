/*
 * Exception whose default message is looked up through the shared MSExMessageRes under
 * EXCHANGE_NOT_INSTALLED; the message-only constructors also print through the parent.
 */
package com.ixdaria.afc.microsoft;

public class MSExMessageExpt$ExchangeNotInstalled extends com.ixdaria.afc.microsoft.MSExMessageExpt
{
	public MSExMessageExpt$ExchangeNotInstalled()
	{
		this(MSExMessageExpt.MSEXMESSAGE_RES.getMessage(MSExMessageRes.EXCHANGE_NOT_INSTALLED));
	}

  public MSExMessageExpt$ExchangeNotInstalled(String msg)
  {
    super(msg);
  }

  public MSExMessageExpt$ExchangeNotInstalled(String msg, Throwable t)
  {
    super(msg, t);
  }
}
