/*
 * Fetches the user profile from the server, stores it in the context, and, unless the context is
 * local-only, syncs the account id and writes the profile and backup-set files to disk. Static
 * helpers keep "home.txt" in the config folder as a list of home folders, one per line. The list
 * can be read as raw strings or as one BackupContext per line, rewritten in full, or updated so
 * that a given home appears once, at the end.
 */
package com.ixdaria.obc;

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

/**
 * This class read profile record from server
 */
public class ProfileLoader extends BackupTask {

	private String profileName;
	private static final String PROFILE_PATH = "config" + File.separator + "Profile.sys";

	public ProfileLoader(BackupContext context) {
		this(context, null);
	}

	public ProfileLoader(BackupContext context, String profileName) {
		super(context);
		this.profileName = profileName;
	}

	public synchronized final void loadProfile() throws UnspecifiedException, LoginException, IOException {
		// The load is refused with UnsupportedOsException unless the context is local-only, is a
		// remote session, or runs on Windows or macOS.
		if (!context.isLocalOnly() && !context.isRemoteSession() && !SystemEnvironment.IS_WINDOWS && !SystemEnvironment.IS_MAC) throw new UnsupportedOsException();
		RemoteFileEntry re = context.getRemoteEntry();
		String username = re.getUserName();
		String accountId = re.getAccountId();
		if (!context.isLocalOnly()) LoginHelper.login(context, username, accountId);
		ProfileUrlRequest profileRequester = new ProfileUrlRequest(context, username, accountId, this.profileName);
		IdMapping.debug("GetProfile", "Login: " + username);
		InputStream is = null;
		try {
			is = profileRequester.open();
			UserProfile profile = new UserProfile(context, is);
			context.setUserProfile(profile);
			// A removed user stops the load here. The profile is already set in the context, but
			// nothing is saved and the account id is not synced.
			if (profile.getStatus().equals("USER-REMOVED")) return;
			if (!context.isLocalOnly()) {
				// If the server reports a different account id, the remote entry is updated and
				// saved. Otherwise the entry is saved only when its store file does not exist yet.
				if (!accountId.equals(profile.getAccountId())) {
					re.setAccountId(profile.getAccountId());
					re.save();
				} else if (!re.getStoreFile().exists()) re.save();
				File file = context.getProfileFile();
				File dir = file.getParentFile();
				if (dir != null && !dir.exists()) FileUtil.makeDirs(dir, true);
				profile.saveTo(file);
				writeBackupSetList(context);
				writeLogoutBsetFile(context);
				writeOfflineBsetFile(context);
			}
		} catch (UnspecifiedException ue) {
			throw ue;
		} catch (IOException ioe) {
			throw ioe;
		} catch (LoginException le) {
			throw le;
		} catch (Throwable t) {
			t.printStackTrace();
			if (t instanceof RuntimeException) throw (RuntimeException) t;
			if (t instanceof Error) throw (Error) t;
			IOException ex = new IOException(t.toString());
			ex.initCause(t);
			throw ex;
		} finally {
			if (is != null) is.close();
		}
	}

	public final void run() {
		try {
			loadProfile();
		} catch (Exception ioe) {
			ioe.printStackTrace(System.err);
		}
	}

	public final static ArrayList readHomeList(File configDir) {
		File homeFile = new File(configDir, "home.txt");
		ArrayList list = new ArrayList();
		try {
			// A missing "home.txt" is created empty. Any read failure is swallowed, and the lines
			// read so far are returned.
			if (!homeFile.exists()) {
				homeFile.createNewFile();
				return list;
			}
			BufferedReader reader = new BufferedReader(new FileReader(homeFile.getAbsolutePath()));
			try {
				String homeDir;
				while ((homeDir = reader.readLine()) != null) {
					list.add(homeDir);
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
		}
		return list;
	}

	/**
	 * Unlike readHomeList, this version lets I/O failures and failures building a context
	 * propagate.
	 */
	public final static ArrayList loadHomeUnits(File configDir) throws IOException,
			ParserConfigurationException, SAXException {
		File homeFile = new File(configDir, "home.txt");
		ArrayList list = new ArrayList();
		if (!homeFile.exists()) {
			homeFile.createNewFile();
			return list;
		}
		BufferedReader reader = new BufferedReader(new FileReader(homeFile.getAbsolutePath()));
		try {
			String homeDir;
			while ((homeDir = reader.readLine()) != null) {
				BackupContext context = new BackupContext(configDir.getAbsolutePath(),
						homeDir);
				list.add(context);
			}
		} finally {
			reader.close();
		}
		return list;
	}

	/**
	 * Overwrites "home.txt" completely, writing each context's home folder followed by the line
	 * separator.
	 */
	public final static void saveHomeList(ArrayList units, File configDir)
			throws FileNotFoundException {
		StringBuffer text = new StringBuffer(200);
		File homeFile = new File(configDir, "home.txt");
		for (int i = 0; i < units.size(); i++) {
			BackupContext context = (BackupContext) (units.get(i));
			text.append(context.getHomeDir() + LogConstants.LINE_SEPARATOR);
		}
		FileOutputStream output = new FileOutputStream(homeFile.getAbsolutePath());
		PrintStream printer = new PrintStream(output);
		try {
			printer.print(text);
		} finally {
			printer.close();
		}
	}

	/**
	 * Entries whose canonical home folder matches the new one are removed, ignoring case on
	 * Windows, and so are entries whose path cannot be resolved. The new context is then appended.
	 * Adding a home that is already listed therefore moves it to the end. Any failure is only
	 * printed, and the file is left unwritten.
	 */
	public final static void addHomeEntry(BackupContext c) {
		File configDir = c.getConfigDir();
		try {
			ArrayList units = loadHomeUnits(configDir);
			if (units == null) units = new ArrayList();
			else if (units.size() > 0) {
				String home = c.getHomeDir().getCanonicalPath();
				// The index moves forward only when nothing is removed, so the element that shifts
				// into the freed slot is still checked.
				for (int i = 0; i < units.size();) {
					try {
						String homePath = ((BackupContext) (units.get(i)))
								.getHomeDir().getCanonicalPath();
						if (SystemEnvironment.IS_WINDOWS) {
							home = home.toLowerCase();
							homePath = homePath.toLowerCase();
						}
						if (home.equals(homePath)) units.remove(i);
						else i++;
					} catch (Exception ex) {
						units.remove(i);
					}
				}
			}
			units.add(c);
			saveHomeList(units, configDir);
		} catch (Exception ex) {
			System.out.println("Cannot update \"home.txt\" at " + configDir);
		}
	}
}
