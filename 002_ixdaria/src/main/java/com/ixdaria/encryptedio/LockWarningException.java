/*
 * Password failure, also caught by PasswordIncorrectException handlers, whose default text is the
 * LOGIN_INCORRECT_LOCK_WARNING resource message.
 */
package com.ixdaria.encryptedio;

public class LockWarningException extends PasswordIncorrectException {

	public LockWarningException() {
		this(LoginException.getMessages().getMessage("LOGIN_INCORRECT_LOCK_WARNING"));
	}

	public LockWarningException(String s) {
		super(s);
	}

	public LockWarningException(String s, Throwable t) {
		super(s, t);
	}
}
