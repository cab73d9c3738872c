/*
 * Shared restore flags and comparators for classes that implement this interface. skipVerify is
 * true only when the verify, debug and test restore settings are all off. debugRsetFiles reads a
 * system property once, when the interface is initialised.
 */
package com.ixdaria.backup;

import java.util.Comparator;

public interface RestoreSetConstants
{
	public static final boolean useNewEngine = AppConfig.NEW_ENGINE;

	public static final boolean skipVerify = !AppConfig.VERIFY_RESTORE && !(AppConfig.DEBUG_RESTORE) && !(AppConfig.TEST_RESTORE);

	public static final boolean debugRsetFiles =
			"true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.rset.file.debug"));

	public static final Comparator sizeComparator = new LongValueComparator();

	public static final Comparator dateComparator = new VersionDateComparator();
}
