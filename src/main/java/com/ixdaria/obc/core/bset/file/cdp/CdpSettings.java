package com.ixdaria.obc.core.bset.file.cdp;

/**
 * Settings given as system properties. RESTORE_THREADS is the most restore tasks run at once;
 * null (unset) leaves the restore at its default.
 */
public class CdpSettings
{
	public static final String RESTORE_THREADS = System.getProperty("com.ixdaria.obc.core.bset.file.cdp.CdpSettings.RESTORE_THREADS");
}
