package com.ixdaria.obc;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.obc.core.ActionLog;
import com.ixdaria.obc.core.Constants;
import com.ixdaria.obc.core.ObcHome;
import com.ixdaria.obc.core.bset.file.ExceptionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ProfileFetcher extends ServerCommand
{
	private static final String profileSysPath =
	"config" + File.separator+ "Profile.sys";
	private       String profileName = null;

	public ProfileFetcher(ObcHome obh)
	{
		this(obh, null);
	}

	public ProfileFetcher(ObcHome obh, String profileName)
	{
		super(obh);
		this.profileName = profileName;
	}

	/**
	 * Fetches the profile and applies it to the home. Online only, it also saves the password,
	 * writes the profile file and reloads backup sets, triggers and settings.
	 */
	public synchronized void fetchProfile() throws ProfileException, CommandNotAllowedException,
			AccountSuspendedException, AccountExpiredException, InvalidPasswordException, LoginLockedException,
			ServerBusyException, UserNotFoundException, TrialExpiredException, ClientVersionException, IOException
	{
		InputStream in = null;
		try
		{
			// Local mode skips the platform check.
			if ( !home.isLocalMode() && !home.isSupported() && !Platform.IS_WINDOWS && !Platform.IS_MAC)
			{
				throw new CommandNotAllowedException();
			}
			UserInfo user = home.getUser();
			String userName = user.getLoginName();
			String password = user.getPassword();

			// The server location is resolved before the request so it goes to the right host.
			if(!home.isLocalMode()) ObcLocator.locateByUserName(home, userName);

			GetProfileRequest req = new GetProfileRequest(home,
											 userName,
											 password,
											 profileName);


			ActionLog.log("GetProfile", "Login: " + userName);
			in = req.send();
			ProfileResponse res = new ProfileResponse(home, in);
			// The profile is set and applied before the status check, so a removed user's profile
			// is applied too.
			home.setProfile(res);
			home.applyProfile(res);

			// A removed user stops here: no password saved, no file written, nothing reloaded.
			if(res.getStatus().equals("USER-REMOVED")) {
				return;
			}

			if(home.isLocalMode()) return;

			// A changed server password is stored. Otherwise the user is saved only to recreate a
			// missing key file.
			if(!password.equals(res.getPassword())) {
				user.setPassword(res.getPassword()); // Save new password
				user.save();
			} // password Changed
			else {
				// If the key file is missing then create it here
				if(!(user.getKeyFile()).exists()) {
					user.save();
				} // if key file does not exist
			} // password Not Changed

			File profile = home.getProfileFile();
			File pFldr = profile.getParentFile();
			if ( pFldr!=null && !pFldr.exists()) { FileOps.mkdirs(pFldr, true); }

			// The parent folder must exist before the profile is written.
			res.saveTo(profile);

			// Reloads run only after the new profile file is on disk.
			reloadBackupSets(home);
			reloadTriggers(home);
			reloadSettings(home);

		}
		catch (ProfileException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw e;
		}

		catch (ServerCommandException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			// Known exception types above pass through unchanged. Anything else, runtime errors
			// included, becomes an IOException carrying its message.
			throw new IOException(ExceptionUtil.getMessage(e));
		}
		finally
		{
			// The response stream is closed on every path.
			if (in != null) in.close();
		}
	} // fetchProfile

	public void run()
	{
		try
		{
			fetchProfile();
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Read User list (home dirs) from the OBC User home dir
	 *
	 * @param obhhd Folder/File to find user list
	 * @return      Lines read from home.txt
	 */

	public static ArrayList readHomeList(File obhhd)
	{
		// A missing home.txt is created empty and an empty list is returned. On a read error the
		// lines read so far are returned.
		File nameS = new File(obhhd, "home.txt");
		ArrayList users = new ArrayList();
		BufferedReader r = null;
		try
		{
			if (!nameS.exists())
			{
				nameS.createNewFile();
				return users;
			}
			r = new BufferedReader(new FileReader(nameS.getAbsolutePath()));
			String obc = null;
			try {
				while ((obc = r.readLine()) != null)
				{
					users.add(obc);
				} // while not EOF
			} finally { r.close(); }
		}
		catch (Exception e)
		{
		   // ignore the problem and return what has been read
		}
		return users;
	}

	/**
	 * Load the OBC homes listed in home.txt of the OBC User home dir
	 *
	 * @param obhhd Folder/File to find user list
	 * @param home0 Home to use instead of the list, if it exists
	 * @exception IOException           Exception during file read
	 */

	public static ArrayList loadHomeList(File obhhd, File home0)
			throws IOException, ParserConfigurationException, SAXException
	{
		File nameS = new File(obhhd, "home.txt");
		ArrayList users = new ArrayList();
		BufferedReader r = null;
		// A missing home.txt is created and an empty list returned. home0 is considered only when
		// the file already exists.
		if (!nameS.exists()) {
			nameS.createNewFile();
		} else {

			// An existing home0 replaces the whole list with one entry.
			if (home0 != null && home0.exists()) {
				ObcHome obh = new ObcHome(obhhd.getAbsolutePath(), home0.getCanonicalPath());
				users.add(obh);
				return users;
			}

			r = new BufferedReader(new FileReader(nameS.getAbsolutePath()));
			String oph = null;
			try {
				while ((oph = r.readLine()) != null)
					{
					// Every line, blank ones included, becomes an ObcHome.
					ObcHome obh = new ObcHome(obhhd.getAbsolutePath(), oph);
					users.add(obh);
				} // while not EOF
			}
			finally {
				r.close();
			}
		}

		return users;
	} // loadHomeList

	/**
	 * Save Obc Home list (home dirs) from the OBC User home dir
	 *
	 * @param paths Array List of Obc Home directories yet to be saved
	 * @param obhhd Folder/File to save home list
	 * @exception FileNotFoundException Exception when writing the user list
	 */

	public static void saveHomeList(ArrayList paths, File obhhd) throws FileNotFoundException
	{
		StringBuffer users = new StringBuffer(200);
		File nameS = new File(obhhd, "home.txt");
		// One home dir per line, each ending in NEW_LINE.
		for (int i = 0; i < paths.size(); i++)
		{
			ObcHome obh = (ObcHome)paths.get(i);
			File path = obh.getHomeDir();
			String user = path+ Constants.NEW_LINE;
			users.append(user);
		}
		// home.txt is overwritten, not appended.
		FileOutputStream nameE = new FileOutputStream(nameS.getAbsolutePath());
		PrintStream ps = new PrintStream(nameE);
		try {
			ps.print(users);
		} finally { ps.close(); }
	} // saveHomeList

	/**
	 * Moves the home to the end of home.txt. It drops earlier entries with the same canonical path
	 * (case-insensitive on Windows) and entries whose path cannot be resolved. Failure is printed,
	 * not thrown.
	 */
	public static void addHome(ObcHome obh)
	{
		ArrayList obhs = null;
		File obhhd = obh.getAppDir();

		// Load Obc Home (home) List from the Obc Home home_D folder
		try
		{
			obhs = loadHomeList(obhhd, null);
			if (obhs == null)
			{
				obhs = new ArrayList();
			}
			else if (obhs.size() > 0)
			{
				String obcPath = obh.getHomeDir().getCanonicalPath();
				for (int i = 0; i < obhs.size(); i++)
				{
					String obhPath = "";
					try
					{
						ObcHome obh0 = (ObcHome)obhs.get(i);
						obhPath = obh0.getHomeDir().getCanonicalPath();
						if (Platform.IS_WINDOWS)
						{
							obcPath = obcPath.toLowerCase();
							obhPath = obhPath.toLowerCase();
						}
						if (obcPath.equals(obhPath))
						{
							obhs.remove(i);
							// Step back so the element shifted into slot i is not skipped.
							i--;
						} // if obcPath == obhPath
					}
					catch (Exception e1)
					{
						obhs.remove(i);
						i--;
					}
				}
			}
			// Added last, so it becomes the last line of home.txt.
			obhs.add(obh);
			saveHomeList(obhs, obhhd); // save home list
		}
		catch (Exception e)
		{
			System.out.println("Cannot update \"home.txt\" at " + obhhd);
		}
	}	// addHome

} // ProfileFetcher
