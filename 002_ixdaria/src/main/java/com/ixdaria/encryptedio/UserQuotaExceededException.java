/*
 * Login failure whose no-argument form reads the LOGIN_ERROR_USER_QUOTA_EXCEEDED text from the
 * shared login message resources.
 */
package com.ixdaria.encryptedio;

public class UserQuotaExceededException extends LoginException {

	public UserQuotaExceededException() {
		this(LoginException.getMessages().getMessage("LOGIN_ERROR_USER_QUOTA_EXCEEDED"));
	}

	public UserQuotaExceededException(String s) {
		super(s);
	}

	public UserQuotaExceededException(String s, Throwable t) {
		super(s, t);
	}
}
