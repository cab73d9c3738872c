/*
 * Login failure whose default text is PASSWORD_INCORRECT; LockWarningException extends it, so
 * catching this also catches that one.
 */
package com.ixdaria.encryptedio;

public class PasswordIncorrectException extends LoginException {

	public PasswordIncorrectException() {
		this(LoginException.getMessages().getMessage("PASSWORD_INCORRECT"));
	}

	public PasswordIncorrectException(String s) {
		super(s);
	}

	public PasswordIncorrectException(String s, Throwable t) {
		super(s, t);
	}
}
