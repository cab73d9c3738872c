/*
 * Login failure whose no-argument form reads the SERVER_STOPPED message from the shared login
 * resources.
 */
package com.ixdaria.encryptedio;

public class ServerStoppedException extends LoginException {

	public ServerStoppedException() {
		this(LoginException.getMessages().getMessage("SERVER_STOPPED"));
	}

	public ServerStoppedException(String s) {
		super(s);
	}

	public ServerStoppedException(String s, Throwable t) {
		super(s, t);
	}
}
