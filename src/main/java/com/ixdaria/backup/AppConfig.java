package com.ixdaria.backup;

/**
 * The platform facts and start switches of com.ixdaria.encryptedio.AppConfig under the package
 * these callers import them from.
 */
public class AppConfig extends com.ixdaria.encryptedio.AppConfig
{
	/** Restore switches, on when com.ixdaria.encryptedio.AppConfig.&lt;name&gt; is "true". */
	public static final boolean NEW_ENGINE = Boolean.getBoolean("com.ixdaria.encryptedio.AppConfig.newEngine");
	public static final boolean VERIFY_RESTORE = Boolean.getBoolean("com.ixdaria.encryptedio.AppConfig.verifyRestore");
	public static final boolean DEBUG_RESTORE = Boolean.getBoolean("com.ixdaria.encryptedio.AppConfig.debugRestore");
	public static final boolean TEST_RESTORE = Boolean.getBoolean("com.ixdaria.encryptedio.AppConfig.testRestore");
}
