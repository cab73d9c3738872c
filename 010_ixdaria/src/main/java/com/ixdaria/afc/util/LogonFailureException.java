/*
 * A UtilException subclass with a fixed default message for a failed logon.
 */
package com.ixdaria.afc.util;

public class LogonFailureException extends UtilException {

	public LogonFailureException() {
		this("Logon failure!");
	}

	public LogonFailureException(String message) {
		super(message);
	}

	public LogonFailureException(String message, Throwable cause) {
		super(message, cause);
	}

}
