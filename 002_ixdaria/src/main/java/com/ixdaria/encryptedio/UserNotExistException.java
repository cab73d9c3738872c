/*
 * Login failure whose no-argument form reads the USER_NOT_EXIST message from the shared login
 * resources.
 */
package com.ixdaria.encryptedio;

public class UserNotExistException extends LoginException {

	public UserNotExistException() {
		this(LoginException.getMessages().getMessage("USER_NOT_EXIST"));
	}

	public UserNotExistException(String s) {
		super(s);
	}

	public UserNotExistException(String s, Throwable t) {
		super(s, t);
	}
}
