package backupserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for the backup server's upload services, keeping what a backup sends as the backup
 * data of the data folder (see {@link Store#getBackupSetDir}), where the list and restore services
 * find it: NewFile and UpdatedFile (the files FILE1, FILE2 ... of BACKUP_SET in backup job
 * BACKUP_JOB, a file's parts in the order of FILEn_SEQ, the data Base64-encoded in FILEn_DATA; a
 * folder, FILEn_TYPE "T", is kept as a folder),
 * a file's checksums (FILEn_TYPE "C" or "CD") are kept under the set's "checksum" folder instead,
 * MovedFile and CopyFile (FILEn copied from FILEn_FROM_FILE of job FILEn_FROM_BJOB; a move marks
 * FILEn_FROM_FILE deleted in the job), and DeletedFile (the job holds no data then, but is a job)
 * and UpdatePermission, which change no data (UpdatePermission sets FILEn_FPMIT, the permission, in
 * the kept fields of the file's latest upload). The login comes as LOGIN_NAME and PASSWORD. The other
 * FILEn_ fields of each file (LAST_MODIFIED, OSIZE, CHECKSUM ...) are kept beside the data, under
 * the set's "index" folder (see {@link #getFields}), and a deleted file is marked there, so the set's
 * file list of job "Current" can be answered from them.
 */
class FileHandler extends Handler
{
	private static final String[] SERVICES = { "NewFile", "UpdatedFile", "MovedFile", "CopyFile", "DeletedFile", "UpdatePermission", "GetChecksum" };

	FileHandler(Store store)
	{
		super(store);
	}

	boolean serve(String service, Map<String, String> fields, HttpExchange ex) throws IOException
	{
		if(!Arrays.asList(SERVICES).contains(service))
		{
			return false;
		}
		String login = fields.get("LOGIN_NAME");
		String error = checkLogin(login, fields.get("PASSWORD"));
		if(error != null)
		{
			reply(ex, "<ROOT><USER ERROR=\"" + error + "\"/></ROOT>");
			return true;
		}
		String bset = idOf(login, fields.get("BACKUP_SET"));
		if(bset == null || !Store.isValidName(bset))
		{
			reply(ex, "<Reply><Err>NO_BACKUP_SET</Err></Reply>");
			return true;
		}
		File setDir = store.getBackupSetDir(login, bset);
		if(service.equals("GetChecksum"))
		{
			File f = file(new File(setDir, "checksum"), fields.get("LAST_BACKUP_JOB"), fields.get("PATH"));
			if(f == null || !f.isFile())
			{
				ex.sendResponseHeaders(404, -1);
				return true;
			}
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			try(java.util.zip.DeflaterOutputStream deflated = new java.util.zip.DeflaterOutputStream(out))
			{
				deflated.write(Files.readAllBytes(f.toPath()));
			}
			send(ex, out.toByteArray());
			return true;
		}
		for(int i = 1; fields.containsKey("FILE" + i); i++)
		{
			String name = "FILE" + i;
			String job = fields.containsKey(name + "_BACKUP_JOB") ? fields.get(name + "_BACKUP_JOB") : fields.get("BACKUP_JOB");
			// a file's block checksums (TYPE C, or CD beside a delta) are kept apart from its data
			boolean checksum = "C".equals(fields.get(name + "_TYPE")) || "CD".equals(fields.get(name + "_TYPE"));
			File f = file(checksum ? new File(setDir, "checksum") : setDir, job, fields.get(name));
			if(f == null)
			{
				reply(ex, "<Reply><Err>INVALID_PATH</Err></Reply>");
				return true;
			}
			if(service.equals("UpdatePermission"))
			{
				keepPermission(setDir, fields.get(name), fields.get(name + "_FPMIT"));
			}
			else if(!checksum)
			{
				keepFields(setDir, job, name, fields, service.equals("DeletedFile"));
			}
			if((service.equals("NewFile") || service.equals("UpdatedFile")) && "T".equals(fields.get(name + "_TYPE")))
			{
				f.mkdirs();
			}
			else if(service.equals("NewFile") || service.equals("UpdatedFile"))
			{
				f.getParentFile().mkdirs();
				String data = fields.get(name + "_DATA");
				try(OutputStream out = new FileOutputStream(f, !"1".equals(fields.get(name + "_SEQ")) && fields.containsKey(name + "_SEQ")))
				{
					out.write(data == null ? new byte[0] : Base64.getDecoder().decode(data));
				}
			}
			else if(service.equals("MovedFile") || service.equals("CopyFile"))
			{
				File from = file(setDir, fields.get(name + "_FROM_BJOB"), fields.get(name + "_FROM_FILE"));
				if(from != null && from.isFile())
				{
					f.getParentFile().mkdirs();
					Files.copy(from.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				if(service.equals("MovedFile") && fields.get(name + "_FROM_FILE") != null)
				{
					// a moved file leaves the path it comes from, as a deleted one
					Properties gone = new Properties();
					gone.setProperty("PATH", fields.get(name + "_FROM_FILE"));
					gone.setProperty("DELETED", "Y");
					File g = getFields(setDir, job, fields.get(name + "_FROM_FILE"));
					g.getParentFile().mkdirs();
					try(OutputStream out = new FileOutputStream(g))
					{
						gone.store(out, null);
					}
				}
			}
			else if(service.equals("DeletedFile"))
			{
				// a job that only deletes files is a job of the set too, listed and restored as one
				new File(setDir, job).mkdirs();
			}
		}
		reply(ex, "<Reply><OK/></Reply>");
		return true;
	}

	/**
	 * @return the file of the index folder of the set that keeps the fields of the file of the
	 * given path in the given job
	 */
	static File getFields(File setDir, String job, String path)
	{
		return new File(new File(new File(setDir, "index"), job), path.replace('\\', '/').replaceAll("^/+", "") + ".properties");
	}

	private static void keepFields(File setDir, String job, String name, Map<String, String> fields, boolean deleted) throws IOException
	{
		Properties values = new Properties();
		// a moved or copied file keeps the fields of the file it comes from
		File from = fields.containsKey(name + "_FROM_FILE") && fields.containsKey(name + "_FROM_BJOB") ? getFields(setDir, fields.get(name + "_FROM_BJOB"), fields.get(name + "_FROM_FILE")) : null;
		if(from != null && from.isFile())
		{
			try(InputStream in = new FileInputStream(from))
			{
				values.load(in);
			}
		}
		for(Map.Entry<String, String> e : fields.entrySet())
		{
			if(e.getKey().startsWith(name + "_") && !e.getKey().equals(name + "_DATA"))
			{
				values.setProperty(e.getKey().substring(name.length() + 1), e.getValue());
			}
		}
		values.setProperty("PATH", fields.get(name));
		if(deleted)
		{
			values.setProperty("DELETED", "Y");
		}
		File f = getFields(setDir, job, fields.get(name));
		f.getParentFile().mkdirs();
		try(OutputStream out = new FileOutputStream(f))
		{
			values.store(out, null);
		}
	}

	/**
	 * Sets the permission in the fields of the latest upload of the file of the given path, when
	 * one is kept and not deleted.
	 */
	private static void keepPermission(File setDir, String path, String permission) throws IOException
	{
		String[] jobs = new File(setDir, "index").list();
		Arrays.sort(jobs == null ? jobs = new String[0] : jobs);
		for(int i = jobs.length - 1; i >= 0 && permission != null; i--)
		{
			File f = getFields(setDir, jobs[i], path);
			if(f.isFile())
			{
				Properties values = new Properties();
				try(InputStream in = new FileInputStream(f))
				{
					values.load(in);
				}
				if(!"Y".equals(values.getProperty("DELETED")))
				{
					values.setProperty("FPMIT", permission);
					try(OutputStream out = new FileOutputStream(f))
					{
						values.store(out, null);
					}
				}
				return;
			}
		}
	}

	/**
	 * The backup engine's file tasks name a set by its name: that is the set of the profile with
	 * this name, kept under its ID as the services that name sets by ID keep it.
	 */
	private String idOf(String login, String bset) throws IOException
	{
		Document profile = store.getProfile(login);
		if(bset == null || profile == null || store.getBackupSetIds(profile).contains(bset))
		{
			return bset;
		}
		for(Node n = profile.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
		{
			if(n instanceof Element && n.getNodeName().equals("BACKUP_SET") && bset.equals(((Element) n).getAttribute("NAME")))
			{
				return ((Element) n).getAttribute("ID");
			}
		}
		return bset;
	}

	/**
	 * @return where the file of the given path is kept in the given job (the root folder "/" is the
	 * job's folder), null for a job or path that would leave the set's folder
	 */
	private static File file(File setDir, String job, String path)
	{
		if(job == null || !Store.isValidName(job) || path == null)
		{
			return null;
		}
		if(path.equals("/"))
		{
			return new File(setDir, job);
		}
		path = path.replace('\\', '/').replaceAll("^/+", "");
		return path.isEmpty() || Arrays.asList(path.split("/")).contains("..") ? null : new File(new File(setDir, job), path);
	}
}
