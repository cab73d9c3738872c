/*
 * Raised when Exchange is not installed. The no-argument form reads its message from the
 * EXCHANGE_NOT_INSTALLED resource; the other forms take a message and optional cause.
 */
package com.ixdaria.afc.microsoft;

public class MSExMessageExpt$ExchangeNotInstalled extends MSExchangeExpt {
	public MSExMessageExpt$ExchangeNotInstalled() {
		this(MSExMessageExpt._access$000().getMessage(MSExMessageRes.EXCHANGE_NOT_INSTALLED));
	}

	public MSExMessageExpt$ExchangeNotInstalled(String sMessage) {
		super(sMessage);
	}

	public MSExMessageExpt$ExchangeNotInstalled(String sMessage, Throwable te) {
		super(sMessage, te);
	}
}
