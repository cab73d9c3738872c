/*
 * Login failure whose no-argument form takes its text from the ACB_NOT_SUPPORT_OS message in the
 * shared login resources.
 */
package com.ixdaria.encryptedio;

public class AcbNotSupportedException extends LoginException {

	public AcbNotSupportedException() {
		this(LoginException.getMessages().getMessage("ACB_NOT_SUPPORT_OS"));
	}

	public AcbNotSupportedException(String s) {
		super(s);
	}

	public AcbNotSupportedException(String s, Throwable t) {
		super(s, t);
	}
}
