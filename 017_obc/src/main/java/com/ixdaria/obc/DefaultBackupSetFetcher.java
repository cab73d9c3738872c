/*
 * Downloads the default backup set profile with the current user's login and password, then parses
 * it into the setting held here. fetchSettings wraps every failure as IOException; run only prints
 * errors. getSettings runs synchronously before returning, so it returns the setting object even
 * after a failed fetch.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.ActionLog;
import com.ixdaria.obc.core.ObcHome;
import com.ixdaria.obc.core.StreamUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class DefaultBackupSetFetcher extends ServerCommand
{

	private DefaultBackupSetSetting setting;

	private static final String STR_DEBUG = System.getProperty("com.ixdaria.obc.core.action.GetDefaultBackupSetSettingCmd.debug");
	public static final boolean DEBUG = "true".equalsIgnoreCase(STR_DEBUG);

	public DefaultBackupSetFetcher(ObcHome iobhh)
	{
		super(iobhh);
		setting = new DefaultBackupSetSetting(iobhh);
	}

	public void run()
	{
		try
		{
			fetchSettings();
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}
	}

	public synchronized void fetchSettings() throws CommandNotAllowedException, IOException
	{
		// Refused only when the home is unsupported and the platform is neither Windows nor Mac.
		if ( !home.isSupported() && !Platform.IS_WINDOWS && !Platform.IS_MAC)
		{
			throw new CommandNotAllowedException();
		}
		UserInfo user = home.getUser();
		String userName = user.getLoginName();
		String password = user.getPassword();
		InputStream in  = null;
		GetDefaultBackupSetRequest req = new GetDefaultBackupSetRequest(home,
										 userName,
										 password);

		ActionLog.log("GetDefaultBackupSet",
				"Login: " + userName);
		try
		{
			in = req.send();

			// The spooled stream is used up, so the request is sent a second time to get a fresh
			// stream for the parser.
			if (DEBUG)
			{
				// For debugging only, spool the xml to a local file
				File debugXml = new File("DefaultBkupsetProfile.xml");
				System.out.println("Spool DefaultBkupsetProfile xml: " + debugXml.getAbsolutePath());
				StreamUtil.copyToFile(in, debugXml.getAbsolutePath());
				in.close();
				in = req.send();
			}

			setting.load(in, home);
		}

		catch (Throwable e)
		{
			e.printStackTrace();
			if (e instanceof IOException) throw (IOException) e;
			// Other throwables are wrapped so callers handle one checked type.
			throw new IOException(e);
		}
		finally
		{
			if (in!=null) in.close();
		}
	}

	public DefaultBackupSetSetting getSettings()
	{
		run();
		return setting;
	}


}
