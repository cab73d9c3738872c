/*
 * Base login failure; its resources are fetched once when the class loads and are shared through
 * getMessages with each subclass's default message.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcRes;

/**
 * Base Login Exception<br>
 */
public class LoginException extends Exception {
	private static ObcRes messages = BackupContext.getResources();

	public LoginException() {
		super(messages.getMessage("LOGIN_ERROR_UNSPECIFIED_EXCEPTION"));
	}

	public LoginException(String s) {
		super(s);
	}

	public LoginException(String s, Throwable t) {
		// The cause's message is joined into the text; the cause object itself is not attached.
		super(s + " " + t.getMessage());
	}

	static ObcRes getMessages() {
		return messages;
	}
}
