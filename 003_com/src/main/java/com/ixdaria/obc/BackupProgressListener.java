/*
 * Callback contract for reading the retry count and logging backup events by message key and
 * parameters.
 */
package com.ixdaria.obc;

public interface BackupProgressListener {

	int getRetryCount();

	void logEvent(String messageKey1, String param1, String messageKey2, String param2);

	void logDetailedEvent(int messageKey, String param1, String param2, String param3, String param4);

}
