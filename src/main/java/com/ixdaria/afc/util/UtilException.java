package com.ixdaria.afc.util;

/**
 * An error of the utility classes, with the kinds that callers tell apart.
 */
public class UtilException extends Exception {

	public UtilException(String message) {
		super(message);
	}

	public UtilException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Data that should be gzip compressed is not: mostly a sign of a wrong encryption key.
	 */
	public static class NotInGZIPFormatException extends UtilException {
		public NotInGZIPFormatException() {
			this("Not in GZIP Format");
		}

		public NotInGZIPFormatException(String message) {
			super(message);
		}
	}

	/**
	 * The account may not do what was asked.
	 */
	public static class AccountRestrictionException extends UtilException {
		public AccountRestrictionException(String message) {
			super(message);
		}
	}

	/**
	 * The data can't be decrypted with the keys given; another key is needed.
	 */
	public static class NeedMoreKeyException extends UtilException {
		public NeedMoreKeyException(String message) {
			super(message);
		}
	}
}
