/*
 * Unchecked exception for backup failures, built with or without a message.
 */
package com.ixdaria.obc;

public class BackupException4 extends RuntimeException {

	public BackupException4() {
	}

	/**
	 * @param message
	 *            String
	 */
	public BackupException4(String message) {
		super(message);
	}

}
