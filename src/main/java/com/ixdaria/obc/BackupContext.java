package com.ixdaria.obc;

import com.ixdaria.backup.AppConstants;
import com.ixdaria.encryptedio.CdpUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The backup context as the classes of this package name it; it is the one of obc.core.
 */
public class BackupContext extends com.ixdaria.obc.core.BackupContext
{
	public BackupContext(String appHome)
		throws IOException,
		ParserConfigurationException,
		SAXException
	{
		super(appHome);
	}

	public BackupContext(String appHome, String settingHome)
		throws IOException,
		ParserConfigurationException,
		SAXException
	{
		super(appHome, settingHome);
	}

	/**
	 * The server paths of this product, under the names the request classes read them.
	 */
	public static AppConstants getPaths()
	{
		return getPlatform();
	}

	public static AppConstants getUrlConfig() { return getPaths(); }
	public static AppConstants getLogPaths() { return getPaths(); }
	public static AppConstants getDirectories() { return getPaths(); }
	public static AppConstants getPathConfig() { return getPaths(); }
	public static AppConstants getServerPaths() { return getPaths(); }
	public static AppConstants getConfig() { return getPaths(); }
	public static AppConstants getBranding() { return getPaths(); }
	public static AppConstants getProductInfo() { return getPaths(); }
	public static AppConstants getProduct() { return getPaths(); }

	private RemoteFileEntry remoteEntry;

	/**
	 * The user's config.sys, read once for the context; one that fails to load is printed and
	 * left empty, as the context's own copy is.
	 */
	public synchronized RemoteFileEntry getRemoteEntry()
	{
		if (remoteEntry == null)
		{
			RemoteFileEntry entry = new RemoteFileEntry(getConfigStore().getFile());
			try
			{
				if (entry.getFile().exists())
				{
					entry.load();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			remoteEntry = entry;
		}
		return remoteEntry;
	}

	public RemoteFileEntry getRemoteFileEntry() { return getRemoteEntry(); }
	public RemoteFileEntry getRemoteSettings() { return getRemoteEntry(); }
	public RemoteFileEntry getRemoteAccount() { return getRemoteEntry(); }
	public RemoteFileEntry getAccount() { return getRemoteEntry(); }
	public RemoteFileEntry getServer() { return getRemoteEntry(); }

	/**
	 * The user's profile as last fetched from the server; null before the first fetch. One fetched
	 * as a plain CdpUtil is taken over as a BackupDestination, the profile as the jobs read it.
	 */
	public UserProfile getUserProfile()
	{
		CdpUtil profile = super.getUserProfile();
		if (profile == null || profile instanceof UserProfile)
		{
			return (UserProfile) profile;
		}
		try
		{
			UserProfile userProfile = new BackupDestination(this, new ByteArrayInputStream(profile.getProfileData().getBytes("UTF-8")));
			setProfile(userProfile);
			return userProfile;
		}
		catch (IOException e)
		{
			throw new IllegalStateException("[BackupContext.getUserProfile] " + e.getMessage(), e);
		}
	}

	public void setUserProfile(UserProfile profile)
	{
		setProfile(profile);
	}

	/**
	 * The user's backup sets are those of the profile.
	 */
	public UserProfile getBackupSetManager()
	{
		return getUserProfile();
	}

	public UserProfile getSetRegistry()
	{
		return getUserProfile();
	}

	/**
	 * The profile as the backup jobs read it (the account, its sets and licences); null before the
	 * first fetch. One fetched as another kind of profile is taken over as a BackupDestination.
	 */
	public BackupDestination getBackupDestination()
	{
		UserProfile profile = getUserProfile();
		if (profile == null || profile instanceof BackupDestination)
		{
			return (BackupDestination) profile;
		}
		try
		{
			BackupDestination destination = new BackupDestination(this, new ByteArrayInputStream(profile.getProfileData().getBytes("UTF-8")));
			setProfile(destination);
			return destination;
		}
		catch (IOException e)
		{
			throw new IllegalStateException("[BackupContext.getBackupDestination] " + e.getMessage(), e);
		}
	}

	public BackupDestination getDestination() { return getBackupDestination(); }

	/**
	 * The Mac file helper (finder info, resource forks); null on other platforms.
	 */
	public com.ixdaria.afc.util.MacUtil getMacUtil()
	{
		return getAttributeComparator();
	}
}
