package com.ixdaria.http;

import java.io.IOException;

/**
 * <b>HttpHeaderExpt</b> is a checked exception that is thrown if the header of a http response is missing or not successful.
 */
public class HttpHeaderException extends IOException {
	
	/**
	 * HttpHeaderException constructor with default message
	 */
	public HttpHeaderException() {
		
		this("Unknown exception");
	}
	
	/**
	 * HttpHeaderException constructor with given message
	 * 
	 * @param message exception message
	 */
	public HttpHeaderException(String message) {
		
		// Every message gets this prefix. Being an IOException, a bad status sends doPost through
		// its retry path.
		super("[Http.HttpHeaderExpt] " + message);
	}
}
