package backupserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for the backup server's listing services, answered from the backup data of the data
 * folder (see {@link Store#getBackupSetDir}): listBackupJobDate and listBackupJobTime (the days and
 * times of a set's backup jobs), listBackupFile (the files of a folder as of a backup job) and
 * GetFileList (every file of a set as of its latest job, a path a line; of job "Current", the set's files as
 * they stand after its jobs, in the XML the client rebuilds its index from), all deflated, and purge (drops the
 * backup data of a set, by backupSetID or backupSetName, or of every set). The login comes as LOGIN
 * and PWD, or as LOGIN_NAME and PASSWORD. StartBackup (a backup job begins) is answered OK (one of
 * BACKUP_JOB_MODE CONTINUOUS, a CDP job, is marked as such in the set's "cdp" folder), CdpGetFileInfo
 * gives the entry of one file (see {@link #fileInfo}), deflated, and GetIndex (the set's file index,
 * kept in the client's own index format) with a reply that is no index: this server keeps none, so
 * the client rebuilds it from GetFileList of job "Current".
 */
class ListHandler extends Handler
{
	ListHandler(Store store)
	{
		super(store);
	}

	boolean serve(String service, Map<String, String> fields, HttpExchange ex) throws IOException
	{
		if(!Arrays.asList("listBackupJobDate", "listBackupJobTime", "listBackupFile", "GetFileList", "purge", "StartBackup", "GetIndex", "CdpGetFileInfo").contains(service))
		{
			return false;
		}
		String login = fields.containsKey("LOGIN") ? fields.get("LOGIN") : fields.get("LOGIN_NAME");
		String error = checkLogin(login, fields.containsKey("PWD") ? fields.get("PWD") : fields.get("PASSWORD"));
		if(service.equals("StartBackup") || service.equals("GetIndex"))
		{
			String set = fields.get("backupSetID"), job = fields.get("BACKUP_JOB");
			if(error == null && "CONTINUOUS".equals(fields.get("BACKUP_JOB_MODE")) && set != null && Store.isValidName(set) && job != null && Store.isValidName(job))
			{
				File marks = new File(store.getBackupSetDir(login, set), "cdp");
				marks.mkdirs();
				new File(marks, job).createNewFile();
			}
			reply(ex, error != null ? "<ROOT><USER ERROR=\"" + error + "\"/></ROOT>" : service.equals("StartBackup") ? "<Reply><OK/></Reply>" : "<Reply><Err>NO_INDEX</Err></Reply>");
			return true;
		}
		if(service.equals("purge"))
		{
			reply(ex, error == null ? purge(login, fields) : "<Reply><Err>" + error + "</Err></Reply>");
			return true;
		}
		String bset = fields.containsKey("BSET") ? fields.get("BSET") : fields.get("BACKUP_SET");
		StringBuilder buff = new StringBuilder();
		if(error != null || bset == null || !Store.isValidName(bset))
		{
			buff.append("<ROOT><Err>").append(error != null ? error : "NO_BACKUP_SET").append("</Err></ROOT>");
		}
		else if(service.equals("listBackupJobDate"))
		{
			buff.append("<ROOT><DATES>");
			String last = "";
			for(String job : jobs(login, bset))
			{
				if(!job.startsWith(last + "-"))
				{
					last = job.substring(0, 10);
					buff.append("<D V=\"").append(last).append("\"/>");
				}
			}
			buff.append("</DATES></ROOT>");
		}
		else if(service.equals("listBackupJobTime"))
		{
			buff.append("<ROOT><TIMES>");
			for(String job : jobs(login, bset))
			{
				if(job.startsWith(fields.get("YEARMONTHDAY") + "-"))
				{
					String time = job.substring(11);
					buff.append("<T V=\"").append(time).append("\" L=\"").append(time.replace('-', ':')).append("\"/>");
				}
			}
			buff.append("</TIMES></ROOT>");
		}
		else if(service.equals("listBackupFile"))
		{
			listFiles(login, bset, fields, buff);
		}
		else if(service.equals("CdpGetFileInfo"))
		{
			fileInfo(store.getBackupSetDir(login, bset), fields, buff);
		}
		else if("Current".equals(fields.get("BACKUP_JOB")))
		{
			listCurrent(store.getBackupSetDir(login, bset), buff);
		}
		else
		{
			addPaths(store.getBackupSetDir(login, bset), jobs(login, bset), "", buff);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try(DeflaterOutputStream zip = compress(ex, out))
		{
			zip.write(buff.toString().getBytes(StandardCharsets.UTF_8));
		}
		send(ex, out.toByteArray());
		return true;
	}

	/**
	 * The job IDs of the set, oldest first.
	 */
	private List<String> jobs(String login, String bset)
	{
		String[] names = store.getBackupSetDir(login, bset).list();
		List<String> jobs = new ArrayList<String>();
		for(int i = 0; names != null && i < names.length; i++)
		{
			if(names[i].matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d"))
			{
				jobs.add(names[i]);
			}
		}
		jobs.sort(null);
		return jobs;
	}

	/**
	 * The entries of folder DIR as of job BJOB (the latest job when BJOB names none; see
	 * {@link #asOf}), START_PT on, at most LIST_AMT of them (all when negative), after an
	 * ITEM_COUNT of all of them. Each F row as the client reads it (RestoreListCmd): N the path, S
	 * and O the sizes, T the time its upload gave (LAST_MODIFIED; for a folder's 0, that of the
	 * stored copy), C the crypto of its upload, Y the type ("T" a folder, else that of its upload),
	 * DJOB, J and B the job of the version listed, FILE_SYSTEM_OBJECT_TYPE the object type of its
	 * upload, FILE_SYSTEM_OBJECT_TARGET_PATH, _TYPE and _CANONICAL_PATH the link target it gave.
	 */
	private void listFiles(String login, String bset, Map<String, String> fields, StringBuilder buff) throws IOException
	{
		List<String> jobs = jobs(login, bset);
		String job = jobs.contains(fields.get("BJOB")) ? fields.get("BJOB") : jobs.isEmpty() ? null : jobs.get(jobs.size() - 1);
		String dir = fields.get("DIR") == null ? "" : fields.get("DIR").replace('\\', '/');
		// the top folder lists the entries under the root, by their full paths, as they were backed up
		dir = dir.endsWith("/") ? dir : dir + "/";
		File setDir = store.getBackupSetDir(login, bset);
		Map<String, String> found = dir.contains("..") ? new TreeMap<String, String>() : asOf(setDir, jobs.subList(0, jobs.indexOf(job) + 1), dir, "".equals(fields.get("BJOB")));
		List<String> names = new ArrayList<String>(found.keySet());
		int start = fields.get("START_PT") == null ? 0 : Integer.parseInt(fields.get("START_PT"));
		int amount = fields.get("LIST_AMT") == null ? -1 : Integer.parseInt(fields.get("LIST_AMT"));
		buff.append("<ROOT><ITEM_COUNT COUNT=\"").append(names.size()).append("\"/>");
		for(int i = start; i < names.size() && (amount < 0 || i < start + amount); i++)
		{
			String version = found.get(names.get(i));
			addRow(setDir, dir + names.get(i), version, version, buff).append("/>");
		}
		buff.append("</ROOT>");
	}

	/**
	 * The F row of the entry of the path in the job, as listBackupFile gives it (see
	 * {@link #listFiles}), with the job given for B, left open for more attributes.
	 */
	private static StringBuilder addRow(File setDir, String path, String version, String b, StringBuilder buff) throws IOException
	{
		File f = new File(new File(setDir, version), path);
		Properties p = RestoreHandler.readFields(setDir, version, path);
		return buff.append("<F N=\"").append(escape(path)).append("\" S=\"").append(f.isFile() ? f.length() : 0)
			.append("\" O=\"").append(f.isFile() ? f.length() : 0)
			.append("\" T=\"").append(p.getProperty("LAST_MODIFIED", "0").matches("0*") ? String.valueOf(f.lastModified()) : p.getProperty("LAST_MODIFIED")).append("\" C=\"").append(escape(p.getProperty("CRYPTO", "")))
			.append("\" Y=\"").append(f.isDirectory() ? "T" : escape(p.getProperty("TYPE", "F")))
			.append("\" DJOB=\"").append(version).append("\" J=\"").append(version).append("\" B=\"").append(b)
			.append(p.getProperty("OBJECT_TYPE") == null ? "" : "\" FILE_SYSTEM_OBJECT_TYPE=\"" + escape(p.getProperty("OBJECT_TYPE")))
			.append(p.getProperty("OBJECT_TARGET_PATH") == null ? "" : "\" FILE_SYSTEM_OBJECT_TARGET_PATH=\"" + escape(p.getProperty("OBJECT_TARGET_PATH"))
				+ "\" FILE_SYSTEM_OBJECT_TARGET_TYPE=\"" + escape(p.getProperty("OBJECT_TARGET_TYPE", "1"))
				+ "\" FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH=\"" + escape(p.getProperty("OBJECT_TARGET_CANONICAL_PATH", ""))).append('"');
	}

	/**
	 * CdpGetFileInfo: the latest upload of file PATH up to job BACKUP_JOB (none when that one deleted
	 * it), a row as listBackupFile gives it (see {@link #addRow}), its B the job of the full upload
	 * it rests on, with its delta counts as the list of job "Current" gives them (see
	 * {@link #deltas}; NUM_OF_DELTA_MADE and DELTA_BLOCK_SIZE) and CDP="Y" when a CDP job sent it.
	 */
	private static void fileInfo(File setDir, Map<String, String> fields, StringBuilder buff) throws IOException
	{
		String path = fields.get("PATH") == null ? "" : fields.get("PATH");
		String job = fields.get("BACKUP_JOB") == null ? "" : fields.get("BACKUP_JOB");
		String[] jobs = new File(setDir, "index").list((d, name) -> name.compareTo(job) <= 0);
		Arrays.sort(jobs == null ? jobs = new String[0] : jobs);
		buff.append("<ROOT>");
		for(int i = jobs.length - 1; i >= 0 && !path.contains(".."); i--)
		{
			if(FileHandler.getFields(setDir, jobs[i], path).isFile())
			{
				if(!"Y".equals(RestoreHandler.readFields(setDir, jobs[i], path).getProperty("DELETED")))
				{
					String[] d = deltas(setDir, jobs, i, path);
					addRow(setDir, path, jobs[i], d[1], buff).append(" NUM_OF_DELTA_MADE=\"").append(d[0]).append("\" DELTA_BLOCK_SIZE=\"").append(d[2])
						.append("\" CDP=\"").append(new File(new File(setDir, "cdp"), jobs[i]).isFile() ? "Y" : "N").append("\"/>");
				}
				break;
			}
		}
		buff.append("</ROOT>");
	}

	/**
	 * Of the upload of the path in jobs[at]: how many deltas rest on its last full upload, the job of
	 * that upload and its DELTA_BLOCK_SIZE (the block size of its checksums).
	 */
	private static String[] deltas(File setDir, String[] jobs, int at, String path) throws IOException
	{
		int deltas = 0;
		for(int i = at; i >= 0; i--)
		{
			Properties fields = RestoreHandler.readFields(setDir, jobs[i], path);
			String type = fields.getProperty("TYPE");
			if("I".equals(type) || "D".equals(type))
			{
				deltas++;
			}
			else if(type != null)
			{
				return new String[] { Integer.toString(deltas), jobs[i], fields.getProperty("DELTA_BLOCK_SIZE", "") };
			}
		}
		return new String[] { Integer.toString(deltas), jobs[at], "" };
	}

	/**
	 * The entries of folder DIR (empty, or ending in "/") as the given jobs, oldest first, leave
	 * it: each name with the latest of the jobs that holds it, unless that job or a later one
	 * marked it deleted (see {@link FileHandler#getFields}); a folder is there while a job holds it.
	 * With all (the client's "show all files", job "") the deleted ones stay.
	 */
	private static Map<String, String> asOf(File setDir, List<String> jobs, String dir, boolean all) throws IOException
	{
		Map<String, String> found = new TreeMap<String, String>();
		for(String job : jobs)
		{
			String[] names = new File(new File(setDir, job), dir).list();
			for(int i = 0; names != null && i < names.length; i++)
			{
				found.put(names[i], job);
			}
			for(Iterator<String> it = found.keySet().iterator(); it.hasNext();)
			{
				if("Y".equals(RestoreHandler.readFields(setDir, job, dir + it.next()).getProperty("DELETED")) && !all)
				{
					it.remove();
				}
			}
		}
		return found;
	}

	/**
	 * Each file the set's jobs keep, with the fields of its latest upload (see
	 * {@link FileHandler#getFields}), unless its latest job deleted it: F FFULLPATH (the path), T
	 * (LAST_MODIFIED), R (CHECKSUM, 0 if it is no number, as for a folder), C (CRYPTO), S and
	 * AOSIZE (OSIZE; no AOSIZE for a file whose latest upload is a delta: its rebuilt size is not
	 * known here), BJOB and INBJOB (the job), Y (TYPE; such a file as a file, F), FPMIT, ETYPE and
	 * FILE_SYSTEM_OBJECT_TYPE (OBJECT_TYPE), D (how many deltas rest on its last full upload),
	 * FULLINBJOB (the job of that upload) and B (its DELTA_BLOCK_SIZE, the block size of its
	 * checksums).
	 */
	private void listCurrent(File setDir, StringBuilder buff) throws IOException
	{
		Map<String, Properties> current = new TreeMap<String, Properties>();
		File index = new File(setDir, "index");
		String[] jobs = index.list();
		Arrays.sort(jobs == null ? jobs = new String[0] : jobs);
		for(int i = 0; i < jobs.length; i++)
		{
			addFields(new File(index, jobs[i]), jobs[i], current);
		}
		buff.append("<ROOT>");
		for(Properties p : current.values())
		{
			if(!"Y".equals(p.getProperty("DELETED")))
			{
				String[] d = deltas(setDir, jobs, Arrays.asList(jobs).indexOf(p.getProperty("JOB")), p.getProperty("PATH"));
				int deltas = Integer.parseInt(d[0]);
				String full = d[1];
				String blockSize = d[2];
				buff.append("<F FFULLPATH=\"").append(escape(p.getProperty("PATH")))
					.append("\" T=\"").append(escape(p.getProperty("LAST_MODIFIED", "")))
					.append("\" R=\"").append(p.getProperty("CHECKSUM", "0").matches("-?[0-9]+") ? p.getProperty("CHECKSUM", "0") : "0")
					.append("\" C=\"").append(escape(p.getProperty("CRYPTO", "")))
					.append("\" S=\"").append(escape(p.getProperty("OSIZE", "")))
					.append("\" AOSIZE=\"").append(escape(deltas > 0 ? "" : p.getProperty("OSIZE", "")))
					.append("\" BJOB=\"").append(escape(p.getProperty("JOB")))
					.append("\" INBJOB=\"").append(escape(p.getProperty("JOB")))
					.append("\" Y=\"").append(escape(deltas > 0 ? "F" : p.getProperty("TYPE", "")))
					.append("\" D=\"").append(deltas)
					.append("\" FULLINBJOB=\"").append(escape(full))
					.append("\" B=\"").append(escape(blockSize))
					.append("\" FPMIT=\"").append(escape(p.getProperty("FPMIT", "")))
					.append("\" ETYPE=\"").append(escape(p.getProperty("ETYPE", "")))
					.append("\" FILE_SYSTEM_OBJECT_TYPE=\"").append(escape(p.getProperty("OBJECT_TYPE", "")))
					.append("\"/>");
			}
		}
		buff.append("</ROOT>");
	}

	private static void addFields(File folder, String job, Map<String, Properties> current) throws IOException
	{
		File[] files = folder.listFiles();
		for(int i = 0; files != null && i < files.length; i++)
		{
			if(files[i].isDirectory())
			{
				addFields(files[i], job, current);
			}
			else
			{
				Properties p = new Properties();
				try(InputStream in = new FileInputStream(files[i]))
				{
					p.load(in);
				}
				p.setProperty("JOB", job);
				current.put(p.getProperty("PATH"), p);
			}
		}
	}

	/**
	 * The path of each file under folder DIR (empty, or ending in "/") as the given jobs leave it
	 * (see {@link #asOf}), a path a line.
	 */
	private static void addPaths(File setDir, List<String> jobs, String dir, StringBuilder buff) throws IOException
	{
		for(Map.Entry<String, String> e : asOf(setDir, jobs, dir, false).entrySet())
		{
			if(new File(new File(setDir, e.getValue()), dir + e.getKey()).isDirectory())
			{
				addPaths(setDir, jobs, dir + e.getKey() + "/", buff);
			}
			else
			{
				buff.append(dir).append(e.getKey()).append('\n');
			}
		}
	}

	static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;").replace("\t", "&#9;").replace("\n", "&#10;").replace("\r", "&#13;");
	}

	/**
	 * Drops the backup data of the set the fields name, or of all the user's sets when they name
	 * none.
	 */
	private String purge(String login, Map<String, String> fields) throws IOException
	{
		Document profile = store.getProfile(login);
		List<String> ids = store.getBackupSetIds(profile);
		String id = fields.get("backupSetID");
		String name = fields.get("backupSetName");
		if(name != null && !name.isEmpty())
		{
			id = null;
			for(org.w3c.dom.Node n = profile.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			{
				if(n instanceof Element && n.getNodeName().equals("BACKUP_SET") && name.equals(((Element) n).getAttribute("NAME")))
				{
					id = ((Element) n).getAttribute("ID");
				}
			}
		}
		else if(id == null || id.isEmpty())
		{
			id = null;
			name = null;
		}
		if((id != null || name != null) && !ids.contains(id))
		{
			return "<Reply><Err>NO_BACKUP_SET</Err></Reply>";
		}
		for(String each : ids)
		{
			if(id == null || id.equals(each))
			{
				delete(store.getBackupSetDir(login, each));
			}
		}
		return "<Reply><OK/></Reply>";
	}

	private static void delete(File f)
	{
		File[] files = f.listFiles();
		for(int i = 0; files != null && i < files.length; i++)
		{
			delete(files[i]);
		}
		f.delete();
	}
}
