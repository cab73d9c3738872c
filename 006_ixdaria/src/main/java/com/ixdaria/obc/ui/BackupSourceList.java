/*
 * Builds and caches the backup source types the UI offers, each a BackupSetVersion pairing a code
 * with the display name from Callback.getSourceDisplayName. getSources adds each source only when
 * its feature switch is on and, for most, when the AppConfig platform flags allow it, in a fixed
 * order. The other methods read the ProfileConfig of the current AppContext and give false when
 * there is no context or config.
 */
package com.ixdaria.obc.ui;

import com.ixdaria.backup.AppConfig;
import com.ixdaria.backup.BackupSetVersion;
import com.ixdaria.obc.core.AppContext;

import java.util.Vector;

public class BackupSourceList
{
	/**
	 * Filled by the first getSources call and returned as the same Vector after that, so switch or
	 * platform changes after that call are not seen.
	 */
	private static Vector sources = null;

	/**
	 * Description :
	 * Add a new source entry.
	 */

	public static void addSource(String source, Vector sources)
	{
		// A null code or a null target list is ignored, with no entry added.
		if (source != null && sources != null)
			sources.add(new BackupSetVersion(source, Callback.getSourceDisplayName(source)));
	}

	/**
	 * Description :
	 * Get all the supported data source.
	 */

	public static Vector getSources()
	{
		// Built once: a non-null cache is returned as is, even if it came out empty because every
		// switch was off.
		if (sources != null)
			return sources;

		sources = new Vector();

		if(FeatureSwitch.isEnabled("OBM-NBSWBSS-10001"))
			addSource("FILE", sources);

		// Lotus sources are offered on Windows or wherever AppConfig reports Lotus support, and
		// each still needs its own switch.
		if (AppConfig.IS_WINDOWS || AppConfig.IS_LOTUS_SUPPORTED)
		{
			if (FeatureSwitch.isEnabled("OBM-NBSWBSS-10002"))
				addSource("Lotus Notes", sources);

			if (FeatureSwitch.isEnabled("OBM-NBSWBSS-10003"))
				addSource("Lotus Domino", sources);
		}

		if (AppConfig.IS_WINDOWS && FeatureSwitch.isEnabled("OBM-NBSWBSS-10005"))
			addSource("Microsoft Exchange Server", sources);

		if (AppConfig.IS_WINDOWS && FeatureSwitch.isEnabled("OBM-NBSWBSS-10006"))
			addSource("Microsoft Exchange Mail (MAPI)", sources);

		if (AppConfig.IS_WINDOWS && FeatureSwitch.isEnabled("OBM-NBSWBSS-10004"))
			addSource("Microsoft SQL Server", sources);

		if (!AppConfig.IS_MYSQL_UNSUPPORTED && FeatureSwitch.isEnabled("OBM-NBSWBSS-10007"))
			addSource("MySQL", sources);

		if (FeatureSwitch.isEnabled("OBM-NBSWBSS-10008"))
			addSource("Oracle Database Server", sources);

		if ( AppConfig.IS_WINDOWS && FeatureSwitch.isEnabled("OBM-NBSWBSS-10009"))
			addSource("System State", sources);

		if ( AppConfig.IS_WINDOWS && FeatureSwitch.isEnabled("OBM-NBSWBSS-10010"))
			addSource("ShadowProtect Bare Metal", sources);

		// Only the three Windows versions flagged here qualify, not every Windows as for the
		// neighbouring sources.
		if ( (AppConfig.IS_WINDOWS_VISTA|| AppConfig.IS_WINDOWS_2008 || AppConfig.IS_WINDOWS_7) && FeatureSwitch.isEnabled("OBM-NBSWBSS-10011"))
			addSource("Microsoft Windows System Backup", sources);

		if ( AppConfig.IS_WINDOWS && FeatureSwitch.isEnabled("OBM-NBSWBSS-10012"))
			addSource("Microsoft Windows Virtualization", sources);

		if ( AppConfig.IS_WINDOWS && FeatureSwitch.isEnabled("OBM-NBSWBSS-10013"))
			addSource("VMware Virtualization", sources);

		return sources;
	}

	public static com.ixdaria.obc.core.ProfileConfig getProfileConfig()
	{
		AppContext appContext = AppContextHolder.getContext();
		if (appContext != null)
			return appContext.getProfileConfig();
		else
			return null;
	}

	public static boolean isRestrictedMode()
	{
		boolean result = false;
		com.ixdaria.obc.core.ProfileConfig profileConfig = getProfileConfig();

		// A bypassed restriction forces false whatever the profile config says.
		if (!AppContextHolder.isRestrictionBypassed() && profileConfig != null)
			result = profileConfig.isRestrictedMode();

		return result;
	}
	
	public static boolean isFeatureOne()
	{
		boolean result = false;
		com.ixdaria.obc.core.ProfileConfig profileConfig = getProfileConfig();

		if (profileConfig != null)
			result = profileConfig.isFeatureOne();

		return result;
	}
	
	public static boolean isFeatureTwo()
	{
		boolean result = false;
		com.ixdaria.obc.core.ProfileConfig profileConfig = getProfileConfig();

		if (profileConfig != null)
			result = profileConfig.isFeatureTwo();

		return result;
	}
	
	public static boolean isFeatureThree()
	{
		boolean result = false;
		com.ixdaria.obc.core.ProfileConfig profileConfig = getProfileConfig();

		if (profileConfig != null)
			result = profileConfig.isFeatureThree();

		return result;
	}
}
