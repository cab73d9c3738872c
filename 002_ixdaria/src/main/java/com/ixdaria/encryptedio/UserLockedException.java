/*
 * Login failure whose no-argument form reads the USER_LOCKED message from the shared login
 * resources.
 */
package com.ixdaria.encryptedio;

public class UserLockedException extends LoginException {

	public UserLockedException() {
		this(LoginException.getMessages().getMessage("USER_LOCKED"));
	}

	public UserLockedException(String s) {
		super(s);
	}

	public UserLockedException(String s, Throwable t) {
		super(s, t);
	}
}
