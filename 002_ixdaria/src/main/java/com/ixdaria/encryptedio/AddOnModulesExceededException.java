/*
 * Login failure whose no-argument form reads the LOGIN_ERROR_ADD_ON_MODULES_EXCEEDED text from the
 * shared login message resources.
 */
package com.ixdaria.encryptedio;

public class AddOnModulesExceededException extends LoginException {

	public AddOnModulesExceededException() {
		this(LoginException.getMessages().getMessage("LOGIN_ERROR_ADD_ON_MODULES_EXCEEDED"));
	}

	public AddOnModulesExceededException(String s) {
		super(s);
	}

	public AddOnModulesExceededException(String s, Throwable t) {
		super(s, t);
	}
}
