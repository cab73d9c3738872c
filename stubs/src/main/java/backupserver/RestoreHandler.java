package backupserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for the backup server's restore services, answered from the backup data of the data
 * folder (see {@link Store#getBackupSetDir}): startRestore (the files under the paths S1, S2 ... as
 * job BJOB, or "Current", left them, less those under the deselected paths D1, D2 ... that no
 * longer S path selects again and those the filter does not match (see {@link #isMatched}): of
 * each the copy of the latest job up to it, unless that job marked it deleted, an element a copy,
 * a delta's after it with the copies it rests on; deflated, see {@link Handler#compress}; with the
 * fields its upload left, see {@link #addEntry}), GetFileTreeInfo (the entry of PATH in job
 * BACKUP_JOB, the same way), restoreFile (the data of file PATH of job BJOB, after "00"; "01" and
 * the error when there is none; the data goes as the backup stored it) and endRestore. The login
 * comes as LOGIN and PWD, or as LOGIN_NAME and PASSWORD.
 */
class RestoreHandler extends Handler
{
	/** A selection value: the path, then the jobs and the type the client appends to it. */
	private static final String SELECTION = "^(.*?)(?:\\d{4}(?:-\\d\\d){5}|ALL|Current)*(?:T|F|C|D|I|CD|LC|LD)?(?:\\d{4}(?:-\\d\\d){5})?$";

	/** The name of a backup job's folder. */
	private static final String JOB = "\\d{4}(?:-\\d\\d){5}";

	RestoreHandler(Store store)
	{
		super(store);
	}

	boolean serve(String service, Map<String, String> fields, HttpExchange ex) throws IOException
	{
		if(!Arrays.asList("startRestore", "GetFileTreeInfo", "restoreFile", "endRestore").contains(service))
		{
			return false;
		}
		String login = fields.containsKey("LOGIN") ? fields.get("LOGIN") : fields.get("LOGIN_NAME");
		String error = checkLogin(login, fields.containsKey("PWD") ? fields.get("PWD") : fields.get("PASSWORD"));
		String bset = fields.containsKey("BSET") ? fields.get("BSET") : fields.get("BACKUP_SET");
		String job = fields.containsKey("BJOB") ? fields.get("BJOB") : fields.get("BACKUP_JOB");
		if(error == null && service.equals("endRestore"))
		{
			reply(ex, "<OK/>");
			return true;
		}
		// job "" (all files shown) restores of each file the copy of its latest job, deleted ones too
		boolean all = "".equals(job) && service.equals("startRestore");
		if(error == null && (bset == null || !Store.isValidName(bset) || job == null || !all && !Store.isValidName(job)))
		{
			error = "NO_BACKUP_JOB";
		}
		File top = error == null ? new File(store.getBackupSetDir(login, bset), job) : null;
		if(service.equals("restoreFile"))
		{
			String path = fields.get("PATH") == null ? "" : fields.get("PATH").replace('\\', '/');
			File f = top == null || path.contains("..") ? null : new File(top, path);
			if(f == null || !f.isFile())
			{
				reply(ex, "01<Reply><Err>" + (error != null ? error : "NO_SUCH_FILE") + "</Err></Reply>");
				return true;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write("00".getBytes(StandardCharsets.US_ASCII));
			out.write(Files.readAllBytes(f.toPath()));
			send(ex, out.toByteArray());
			return true;
		}
		StringBuilder buff = new StringBuilder("<ROOT>");
		if(error != null)
		{
			buff.append("<Err>").append(error).append("</Err>");
		}
		else if(service.equals("GetFileTreeInfo"))
		{
			String path = fields.get("PATH") == null ? "" : fields.get("PATH").replace('\\', '/');
			File f = path.contains("..") ? null : new File(top, path);
			if(f == null || !f.exists())
			{
				buff.append("<Err>NO_SUCH_FILE</Err>");
			}
			else
			{
				addEntry(buff, path, f, job, readFields(store.getBackupSetDir(login, bset), job, path));
			}
		}
		else
		{
			File setDir = store.getBackupSetDir(login, bset);
			String[] jobs = setDir.list((d, name) -> name.matches(JOB) && ("Current".equals(job) || all || name.compareTo(job) <= 0));
			Arrays.sort(jobs == null ? jobs = new String[0] : jobs);
			Map<String, String> found = new TreeMap<String, String>();
			for(int j = 0; j < jobs.length; j++)
			{
				for(int i = 1; fields.containsKey("S" + i); i++)
				{
					String path = fields.get("S" + i).replace('\\', '/').replaceAll(SELECTION, "$1");
					File f = path.contains("..") ? null : new File(new File(setDir, jobs[j]), path);
					if(f != null && f.exists())
					{
						addFiles(found, path, f, jobs[j]);
					}
				}
				for(Iterator<String> it = found.keySet().iterator(); it.hasNext();)
				{
					if("Y".equals(readFields(setDir, jobs[j], it.next()).getProperty("DELETED")) && !all)
					{
						it.remove();
					}
				}
			}
			for(Iterator<Map.Entry<String, String>> it = found.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<String, String> e = it.next();
				if(isDeselected(fields, e.getKey()) || !isMatched(fields, e.getKey(), new File(new File(setDir, e.getValue()), e.getKey())))
				{
					it.remove();
				}
			}
			for(Map.Entry<String, String> e : found.entrySet())
			{
				// a delta comes with the uploads it rests on (of an I, the one before; of a D, the
				// full one), back to the full one, the latest first, each naming in B the job of the
				// one it rests on
				String next = e.getValue();
				String type = readFields(setDir, next, e.getKey()).getProperty("TYPE", "F");
				for(int j = Arrays.asList(jobs).indexOf(next); j >= 0; j--)
				{
					Properties p = readFields(setDir, jobs[j], e.getKey());
					if(jobs[j].equals(next))
					{
						addEntry(buff, e.getKey(), new File(new File(setDir, next), e.getKey()), next, p);
						type = p.getProperty("TYPE", "F");
						next = null;
					}
					else if(next == null && p.getProperty("TYPE") != null && ("I".equals(type) || "D".equals(type) && !"D".equals(p.getProperty("TYPE"))))
					{
						next = jobs[j];
						buff.insert(buff.length() - 2, " B=\"" + next + "\"");
						j++;
					}
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try(DeflaterOutputStream zip = compress(ex, out))
		{
			zip.write(buff.append("</ROOT>").toString().getBytes(StandardCharsets.UTF_8));
		}
		send(ex, out.toByteArray());
		return true;
	}

	/**
	 * Whether the path is, or is under, a deselected path D1, D2 ... that no longer S path
	 * selects again.
	 */
	private static boolean isDeselected(Map<String, String> fields, String path)
	{
		int selected = -1;
		int deselected = -1;
		for(Map.Entry<String, String> e : fields.entrySet())
		{
			String p = e.getValue().replace('\\', '/').replaceAll(SELECTION, "$1");
			if(e.getKey().matches("[SD]\\d+") && (path.equals(p) || path.startsWith(p.endsWith("/") ? p : p + "/")))
			{
				if(e.getKey().startsWith("S"))
				{
					selected = Math.max(selected, p.length());
				}
				else
				{
					deselected = Math.max(deselected, p.length());
				}
			}
		}
		return deselected > selected;
	}

	/**
	 * Whether the entry passes the filter of the request (matchPattern, matchType and
	 * matchTarget, as the client's restore filter panel gives them): without a pattern all do;
	 * with matchTarget "toFile" a folder passes and a file passes when its name contains the
	 * pattern, is it, starts or ends with it (matchType contains, exact, startWith, endWith), the
	 * case ignored unless the type ends in MatchCase; with another target every entry is matched
	 * so.
	 */
	private static boolean isMatched(Map<String, String> fields, String path, File f)
	{
		String pattern = fields.get("matchPattern");
		if(pattern == null || pattern.isEmpty() || "toFile".equals(fields.get("matchTarget")) && f.isDirectory())
		{
			return true;
		}
		String type = fields.get("matchType") == null ? "contains" : fields.get("matchType");
		String name = path.substring(path.lastIndexOf('/') + 1);
		if(!type.endsWith("MatchCase"))
		{
			name = name.toLowerCase();
			pattern = pattern.toLowerCase();
		}
		if(type.startsWith("exact"))
		{
			return name.equals(pattern);
		}
		if(type.startsWith("startWith"))
		{
			return name.startsWith(pattern);
		}
		if(type.startsWith("endWith"))
		{
			return name.endsWith(pattern);
		}
		return name.contains(pattern);
	}

	private static void addFiles(Map<String, String> found, String path, File f, String job)
	{
		found.put(path, job);
		File[] files = f.isDirectory() ? f.listFiles() : new File[0];
		for(int i = 0; i < files.length; i++)
		{
			addFiles(found, (path.isEmpty() || path.endsWith("/") ? path : path + "/") + files[i].getName(), files[i], job);
		}
	}

	static Properties readFields(File setDir, String job, String path) throws IOException
	{
		Properties p = new Properties();
		File f = FileHandler.getFields(setDir, job, path);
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
	 * The element of one entry, with its attributes as the client reads those of a file list row
	 * (RestoreListCmd, vmhost BackupFileHandler): N the path, Y the type ("T" a folder, else the
	 * TYPE of its upload: F full, D or I delta), S the stored size, T the last modified time the
	 * upload gave (LAST_MODIFIED; a folder goes with 0, then that of the stored copy), DJOB and J
	 * the job, and of the fields the upload left, C (CRYPTO), CHKSUM (CHECKSUM, if a number),
	 * O (OSIZE), FILE_SYSTEM_OBJECT_TYPE (OBJECT_TYPE) and of a link FILE_SYSTEM_OBJECT_TARGET_PATH,
	 * FILE_SYSTEM_OBJECT_TARGET_TYPE and FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH (OBJECT_TARGET_...),
	 * and the permission, node type and mail id the upload gave (FPMIT, ETYPE, MID).
	 */
	private static void addEntry(StringBuilder buff, String path, File f, String job, Properties p)
	{
		buff.append("<F N=\"").append(ListHandler.escape(path))
			.append("\" Y=\"").append(f.isDirectory() ? "T" : ListHandler.escape(p.getProperty("TYPE", "F"))).append("\" S=\"").append(f.isFile() ? f.length() : 0)
			.append("\" T=\"").append(p.getProperty("LAST_MODIFIED", "0").matches("0*") ? String.valueOf(f.lastModified()) : p.getProperty("LAST_MODIFIED")).append("\" DJOB=\"").append(job).append("\" J=\"").append(job).append('"');
		String[][] names = {{"C", "CRYPTO"}, {"CHKSUM", "CHECKSUM"}, {"O", "OSIZE"}, {"FILE_SYSTEM_OBJECT_TYPE", "OBJECT_TYPE"},
			{"FILE_SYSTEM_OBJECT_TARGET_PATH", "OBJECT_TARGET_PATH"}, {"FILE_SYSTEM_OBJECT_TARGET_TYPE", "OBJECT_TARGET_TYPE"},
			{"FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH", "OBJECT_TARGET_CANONICAL_PATH"}, {"FPMIT", "FPMIT"}, {"ETYPE", "ETYPE"}, {"MID", "MID"}};
		for(int i = 0; i < names.length; i++)
		{
			String value = p.getProperty(names[i][1]);
			if(value != null && (!names[i][0].equals("CHKSUM") || value.matches("-?[0-9]+")))
			{
				buff.append(' ').append(names[i][0]).append("=\"").append(ListHandler.escape(value)).append('"');
			}
		}
		buff.append("/>");
	}
}
