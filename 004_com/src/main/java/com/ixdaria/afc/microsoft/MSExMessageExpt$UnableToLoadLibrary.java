/*
 * Raised when a native library cannot be loaded. The no-argument form reads its message from the
 * UNABLE_TO_LOAD_DLL resource; the other forms take a message and optional cause.
 */
package com.ixdaria.afc.microsoft;

public class MSExMessageExpt$UnableToLoadLibrary extends MSExchangeExpt {
	public MSExMessageExpt$UnableToLoadLibrary() {
		this(MSExMessageExpt._access$000().getMessage(MSExMessageRes.UNABLE_TO_LOAD_DLL));
	}

	public MSExMessageExpt$UnableToLoadLibrary(String sMessage) {
		super(sMessage);
	}

	public MSExMessageExpt$UnableToLoadLibrary(String sMessage, Throwable te) {
		super(sMessage, te);
	}
}
