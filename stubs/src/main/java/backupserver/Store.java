package backupserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stands in for the backup server's storage: its data folder.
 * <pre>
 * server.properties          port (0 = any free one), trial (Y/N: free trial sign-up), trialQuota (bytes)
 * users/LOGIN/profile.xml    the account and its profile as GetProfile answers it (with the
 *                            account's DATA_SIZE, DATA_FILE, TOTAL_UPLOAD_SIZE and TOTAL_UPLOAD_FILE counted from files/):
 *                            &lt;ROOT&gt;&lt;USER LOGIN_NAME PASSWORD QUOTA ENABLED_* …&gt;contacts&lt;/USER&gt;backup sets&lt;/ROOT&gt;
 * default-backup-set.xml     the settings a new backup set starts from, as GetDefaultBackupSet answers them
 * function-areas.properties  AREA_ID=YYYY: show-read, enable-read, show-write, enable-write of each function area
 * news.txt                   the main frame's FAQ links, a line each: its title, a tab, its link
 * users/LOGIN/logs/SET.log   the backup log requests of each backup set, one line each
 * users/LOGIN/files/SET/JOB  the files of each backup job of a backup set, under their paths
 * updates/VERSION.zip        the versions the auto-update agent can fetch; VERSION.critical marks a critical one
 * </pre>
 */
public class Store
{
	/** The USER attributes of a new account, in pairs; the account's own come first. */
	private static final String[] USER_DEFAULTS = {
		"ALIAS", "", "LANGUAGE", "en", "TIMEZONE", "GMT", "BACKUP_HOST", "", "DISABLED", "N",
		"LAST_LOGIN", "0", "LAST_BACKUP", "0", "DATA_SIZE", "0", "RETAIN_SIZE", "0", "DATA_FILE", "0",
		"RETAIN_FILE", "0", "TOTAL_UPLOAD_SIZE", "0", "TOTAL_UPLOAD_FILE", "0", "TOTAL_RESTORE_SIZE", "0",
		"TOTAL_RESTORE_FILE", "0", "LAST_UPLOAD_SIZE", "0", "LAST_UPLOAD_FILE", "0",
		"LAST_BACKUP_REMINDER_REPORT", "0", "UPGRADE", "", "EMAIL_NOTIFY", "N", "TOTAL_BACKUP_JOB", "0",
		"LAST_INACTIVE_REPORT", "0", "TOTAL_RESTORE_JOB", "0", "ENABLED_MSSQL", "N", "ENABLED_MSEXCHANGE", "N",
		"ENABLED_ORACLE", "N", "ENABLED_LOTUS_DOMINO", "N", "ENABLED_LOTUS_NOTES", "N", "ENABLED_MYSQL", "N",
		"ENABLED_DELTA_BLOCK", "Y", "ENABLED_DELTA_MERGE", "N", "ENABLED_SHADOW_COPY", "N",
		"ENABLED_OFFLINE_BACKUP", "N", "ENABLED_LOGOUT_BACKUP", "N", "LICENSE_TYPE", "0",
		"ENABLED_EXCHANGE_MAILBOX", "N", "ENABLED_NAS_CLIENT", "N", "EXCHANGE_MAILBOX_QUOTA", "0",
		"TOTAL_UNCOMPRESS_FILE_SIZE", "0", "TOTAL_RETAIN_UNCOMPRESS", "0", "ENABLED_CDP", "N",
		"ENABLED_WIN_SERVER_2008_BARE_METAL", "N", "ENABLED_SHADOWPROTECT_BARE_METAL", "N",
		"ENABLED_MS_VM", "N", "MS_VM_QUOTA", "0", "ENABLED_VMWARE", "N", "VMWARE_QUOTA", "0" };

	private final File dir;

	public Store(File dir)
	{
		this.dir = dir;
	}

	/**
	 * Read anew on each call, so an edited file holds from the next request on.
	 */
	Properties getSettings() throws IOException
	{
		Properties p = new Properties();
		File f = new File(dir, "server.properties");
		if(!f.exists())
		{
			dir.mkdirs();
			Files.writeString(f.toPath(), "# backup server stand-in\nport=8080\ntrial=N\ntrialQuota=1073741824\n");
		}
		try(InputStream in = new FileInputStream(f))
		{
			p.load(in);
		}
		return p;
	}

	int getPort() throws IOException
	{
		return Integer.parseInt(getSettings().getProperty("port", "8080").trim());
	}

	private File getProfileFile(String login)
	{
		return new File(dir, "users" + File.separator + login + File.separator + "profile.xml");
	}

	boolean hasUser(String login)
	{
		return login != null && isValidName(login) && getProfileFile(login).isFile();
	}

	/**
	 * A name that can't be a folder of its own is no login name.
	 */
	static boolean isValidName(String login)
	{
		return !login.isEmpty() && !login.endsWith(".") && login.matches("[^/\\\\:*?\"<>|]+");
	}

	/**
	 * @return the profile, or null when there is no such user
	 */
	Document getProfile(String login) throws IOException
	{
		return hasUser(login) ? parse(Files.readAllBytes(getProfileFile(login).toPath())) : null;
	}

	synchronized void saveProfile(String login, Document profile) throws IOException
	{
		File f = getProfileFile(login);
		f.getParentFile().mkdirs();
		try(OutputStream out = new FileOutputStream(f))
		{
			out.write(toBytes(profile));
		}
	}

	/**
	 * The backup set IDs of the user's profile.
	 */
	List<String> getBackupSetIds(Document profile)
	{
		List<String> ids = new ArrayList<String>();
		for(org.w3c.dom.Node n = profile.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
		{
			if(n instanceof Element && n.getNodeName().equals("BACKUP_SET"))
			{
				ids.add(((Element) n).getAttribute("ID"));
			}
		}
		return ids;
	}

	/**
	 * Makes an account whose profile holds one file backup set of the source folder.
	 */
	void addUser(String login, String password, String type, String source) throws IOException
	{
		Properties settings = getSettings();
		Document doc = parse("<ROOT/>".getBytes(StandardCharsets.UTF_8));
		Element user = doc.createElement("USER");
		user.setAttribute("LOGIN_NAME", login);
		user.setAttribute("PASSWORD", password);
		user.setAttribute("TYPE", type);
		user.setAttribute("REGISTRATION_DATE", Long.toString(System.currentTimeMillis()));
		user.setAttribute("QUOTA", type.equals("TRIAL") ? settings.getProperty("trialQuota", "1073741824") : "10737418240");
		user.setAttribute("USER_ID", Long.toString(System.currentTimeMillis()));
		for(int i = 0; i < USER_DEFAULTS.length; i += 2)
		{
			user.setAttribute(USER_DEFAULTS[i], USER_DEFAULTS[i + 1]);
		}
		doc.getDocumentElement().appendChild(user);
		if(source != null)
		{
			Element bset = doc.createElement("BACKUP_SET");
			bset.setAttribute("ID", Long.toString(System.currentTimeMillis()));
			bset.setAttribute("NAME", "BackupSet-1");
			bset.setAttribute("TYPE", "FILE");
			Element sel = doc.createElement("SEL-SOURCE");
			sel.setTextContent(source);
			bset.appendChild(sel);
			doc.getDocumentElement().appendChild(bset);
		}
		saveProfile(login, doc);
	}

	/**
	 * @return "&lt;ROOT/&gt;" when there is no default-backup-set.xml
	 */
	byte[] getDefaultBackupSet() throws IOException
	{
		File f = new File(dir, "default-backup-set.xml");
		return f.isFile() ? Files.readAllBytes(f.toPath()) : "<ROOT/>".getBytes(StandardCharsets.UTF_8);
	}

	Properties getFunctionAreas() throws IOException
	{
		Properties p = new Properties();
		File f = new File(dir, "function-areas.properties");
		if(f.isFile())
		{
			try(InputStream in = new FileInputStream(f))
			{
				p.load(in);
			}
		}
		return p;
	}

	/**
	 * @return the lines of news.txt, none when there is no such file
	 */
	List<String> getNews() throws IOException
	{
		File f = new File(dir, "news.txt");
		return f.isFile() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
	}

	/**
	 * Adds a line to the log of the user's backup set.
	 */
	synchronized void log(String login, String backupSet, String line) throws IOException
	{
		File f = new File(dir, "users" + File.separator + login + File.separator + "logs" + File.separator + backupSet + ".log");
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), line + "\n", StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
	}

	/**
	 * The backup data of the user's backup set: one folder per backup job, named by its job ID
	 * (yyyy-MM-dd-HH-mm-ss), holding the files of that job under their paths.
	 */
	File getBackupSetDir(String login, String backupSet)
	{
		return new File(dir, "users" + File.separator + login + File.separator + "files" + File.separator + backupSet);
	}

	/**
	 * Sets the account's DATA_SIZE and DATA_FILE (the bytes and the number of the files it holds
	 * of the user's backup sets) and TOTAL_UPLOAD_SIZE and TOTAL_UPLOAD_FILE (the same: every file
	 * held came in a backup) from what the data folder holds.
	 */
	void countData(String login, Element user) throws IOException
	{
		long[] bytesAndFiles = new long[2];
		File[] sets = new File(dir, "users" + File.separator + login + File.separator + "files").listFiles();
		for(int i = 0; sets != null && i < sets.length; i++)
		{
			// the job folders, beside the set's "index" and "checksum" folders
			File[] setJobs = sets[i].listFiles(f -> f.getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d"));
			for(int j = 0; setJobs != null && j < setJobs.length; j++)
			{
				try(java.util.stream.Stream<java.nio.file.Path> files = Files.walk(setJobs[j].toPath()))
				{
					files.filter(Files::isRegularFile).forEach(f -> {
						bytesAndFiles[0] += f.toFile().length();
						bytesAndFiles[1]++;
					});
				}
			}
		}
		user.setAttribute("DATA_SIZE", Long.toString(bytesAndFiles[0]));
		user.setAttribute("DATA_FILE", Long.toString(bytesAndFiles[1]));
		user.setAttribute("TOTAL_UPLOAD_SIZE", Long.toString(bytesAndFiles[0]));
		user.setAttribute("TOTAL_UPLOAD_FILE", Long.toString(bytesAndFiles[1]));
	}

	File getUpdate(String version)
	{
		return new File(dir, "updates" + File.separator + version + ".zip");
	}

	/**
	 * @return the highest version in updates/, or null when there is none
	 */
	String getLatestVersion()
	{
		String latest = null;
		String[] names = new File(dir, "updates").list();
		for(int i = 0; names != null && i < names.length; i++)
		{
			if(names[i].endsWith(".zip"))
			{
				String v = names[i].substring(0, names[i].length() - 4);
				if(latest == null || compareVersions(v, latest) > 0)
				{
					latest = v;
				}
			}
		}
		return latest;
	}

	boolean isCritical(String version)
	{
		return new File(dir, "updates" + File.separator + version + ".critical").exists();
	}

	/**
	 * Makes updates/VERSION.zip of the files in the folder (none when null) and a version.txt
	 * holding the version.
	 */
	void addUpdate(String version, File from, boolean critical) throws IOException
	{
		getSettings();
		File zip = getUpdate(version);
		zip.getParentFile().mkdirs();
		try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			if(from != null)
			{
				addFiles(out, from, "");
			}
			out.putNextEntry(new ZipEntry("version.txt"));
			out.write((version + "\n").getBytes(StandardCharsets.UTF_8));
		}
		if(critical)
		{
			new File(dir, "updates" + File.separator + version + ".critical").createNewFile();
		}
	}

	private static void addFiles(ZipOutputStream out, File folder, String prefix) throws IOException
	{
		File[] files = folder.listFiles();
		for(int i = 0; i < files.length; i++)
		{
			String name = prefix + files[i].getName();
			if(files[i].isDirectory())
			{
				addFiles(out, files[i], name + "/");
			}
			else if(!name.equals("version.txt"))
			{
				out.putNextEntry(new ZipEntry(name));
				Files.copy(files[i].toPath(), out);
			}
		}
	}

	/**
	 * Compares dotted version numbers part by part.
	 */
	static int compareVersions(String a, String b)
	{
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for(int i = 0; i < Math.max(x.length, y.length); i++)
		{
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if(d != 0)
			{
				return d;
			}
		}
		return 0;
	}

	static Document parse(byte[] xml) throws IOException
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml));
		}
		catch(Exception e)
		{
			throw new IOException("Bad profile XML: " + e.getMessage());
		}
	}

	static byte[] toBytes(Document doc) throws IOException
	{
		try
		{
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(doc), new StreamResult(out));
			return out.toByteArray();
		}
		catch(Exception e)
		{
			throw new IOException(e.getMessage());
		}
	}
}
