/*
 * An IOException whose message always begins with a fixed bracketed tag; the no-argument form
 * supplies a default message text.
 */
package com.ixdaria.obc;

import java.io.IOException;

public class HttpHeaderException extends IOException {
	
	public HttpHeaderException() {
		this("Unknown exception");
	}
	
	public HttpHeaderException(String msg) {
		super(new StringBuffer().append("[Http.HttpHeaderExpt] ").append(msg).toString());
	}

} //end of class HttpHeaderException
