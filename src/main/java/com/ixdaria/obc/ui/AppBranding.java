package com.ixdaria.obc.ui;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.AccountOption;
import com.ixdaria.afc.util.NativeSystem;
import com.ixdaria.backup.MAPIBackupManagerFactory;
import com.ixdaria.obc.core.JobContext;

import java.awt.Image;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The name, logo and window icon the client shows, the folder it keeps its cached files in, and
 * the native helper of the system it runs on.
 */
public class AppBranding
{
	private static final String PRODUCT_NAME = "Backup Client";

	public static final ProfileEvents event = new ProfileEvents();

	private static ImageIcon logoIcon;
	private static ImageIcon appIcon;
	private static NativeSystem nativeSystem;
	private static boolean nativeSystemTried = false;

	public static String getProductName()
	{
		return PRODUCT_NAME;
	}

	public static String getAppTitle()
	{
		return PRODUCT_NAME;
	}

	public static synchronized Icon getLogoIcon()
	{
		if (logoIcon == null)
		{
			logoIcon = new ImageIcon(AppBranding.class.getResource("/images/logo.png"));
		}
		return logoIcon;
	}

	public static synchronized Image getAppIcon()
	{
		if (appIcon == null)
		{
			appIcon = new ImageIcon(AppBranding.class.getResource("/images/app_icon.png"));
		}
		return appIcon.getImage();
	}

	public static Image getIconImage()
	{
		return getAppIcon();
	}

	public static Image getFrameIcon()
	{
		return getAppIcon();
	}

	/**
	 * Lets the images go when the main window closes; they are read again when next asked for.
	 */
	public static synchronized void releaseResources()
	{
		if (logoIcon != null)
		{
			logoIcon.getImage().flush();
			logoIcon = null;
		}
		if (appIcon != null)
		{
			appIcon.getImage().flush();
			appIcon = null;
		}
	}

	/**
	 * The temporary folder of the running client, or null before a job context is set.
	 */
	public static File getBranding()
	{
		JobContext jobContext = ProductContext.getJobContext();
		if (jobContext == null)
		{
			return null;
		}
		return jobContext.getDefaultTempDir();
	}

	/**
	 * The account's options the desktop may change; null, as no account of this client offers
	 * them (SystemFlags.accountOptionEnabled).
	 */
	public static AccountOption getAccountOption()
	{
		return null;
	}

	/**
	 * Null where the native library can't be loaded (any system but Windows).
	 */
	public static synchronized NativeSystem getNativeSystem()
	{
		if (!nativeSystemTried)
		{
			nativeSystemTried = true;
			try
			{
				nativeSystem = new NativeSystem();
			}
			catch (Throwable e)
			{
				nativeSystem = null;
			}
		}
		return nativeSystem;
	}

	/**
	 * The MAPI manager a "Microsoft Exchange Mail (MAPI)" backup of the set's group works with,
	 * made by MAPIBackupManagerFactory for the running job context.
	 */
	public static MAPIExMessageBackupManager resolveGroup(String groupId)
	{
		return MAPIBackupManagerFactory.createBackupManager(ProductContext.getJobContext(), groupId);
	}
}
