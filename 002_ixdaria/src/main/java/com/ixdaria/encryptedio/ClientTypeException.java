/*
 * Login failure whose no-argument form uses the CLIENT_TYPE_INCORRECT resource message as its
 * text.
 */
package com.ixdaria.encryptedio;

public class ClientTypeException extends LoginException {

	public ClientTypeException() {
		this(LoginException.getMessages().getMessage("CLIENT_TYPE_INCORRECT"));
	}

	public ClientTypeException(String s) {
		super(s);
	}

	public ClientTypeException(String s, Throwable t) {
		super(s, t);
	}
}
