/*
 * Login failure whose no-argument form reads the USER_SUSPENDED message from the shared login
 * resources.
 */
package com.ixdaria.encryptedio;

public class UserSuspendedException extends LoginException {

	public UserSuspendedException() {
		this(LoginException.getMessages().getMessage("USER_SUSPENDED"));
	}

	public UserSuspendedException(String s) {
		super(s);
	}

	public UserSuspendedException(String s, Throwable t) {
		super(s, t);
	}
}
