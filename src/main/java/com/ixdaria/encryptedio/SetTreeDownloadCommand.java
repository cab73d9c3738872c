package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.obc.core.BackupContext;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;

import lombok.SneakyThrows;

/**
 * The entries to restore as the index of a local copy lists them, instead of a startRestore reply:
 * each file or folder the restore file set selects and everything under a selected folder, in
 * the backup job the set restores from. The local copy is the set's folder under the path of the
 * set's job info (the "files" folder of the copy).
 */
public class SetTreeDownloadCommand extends DownloadCommand
{
	private final RestoreFileSet fileSet;

	@SneakyThrows
	public SetTreeDownloadCommand(RestoreContext context, String name)
	{
		this.fileSet = context.backupSet;
		BackupSetEntry2 set = context.progressMonitor;
		BackupFileSystem2 copy = (BackupFileSystem2) BackupContext.fileStoreManager.open(new File(set.getJobPath()).getParent(), set.getId(),
			"", "r", new EventHandler());
		try
		{
			// with every version shown (no job), the files are read as the copy holds them now; a job
			// other than "Current" is a time (yyyy-MM-dd-HH-mm-ss), the copy as it was then
			String job = "".equals(context.backupSet.getBackupJob()) ? "Current" : context.backupSet.getBackupJob();
			for (Iterator i = context.backupSet.getIncludedFiles().iterator(); i.hasNext();)
			{
				FileEntry selected = (FileEntry) i.next();
				// a folder, with all in it; else the file of the path (the Decrypt tool's -from names
				// either, or "" for the whole copy: its top folders)
				FileEntry folder = "T".equals(selected.getType()) ? find(copy, job, selected.getFullPath(), "T") : null;
				if ("".equals(selected.getFullPath()))
				{
					for (Iterator top = list(copy, job, ""); top.hasNext();)
						listFolder(copy, job, (FileEntry) top.next());
				}
				else if (folder != null)
				{
					listFolder(copy, job, folder);
				}
				else
				{
					FileEntry file = find(copy, job, selected.getFullPath(), "F");
					if (file == null)
						throw new RestoreException("[" + name + "] " + selected.getFullPath() + " is not in " + copy.getHome());
					BackupEntry entry = newEntry(selected.getFullPath(), "F");
					entry.addVersion(locate(copy, file));
					add(entry);
				}
			}
		}
		finally
		{
			BackupContext.fileStoreManager.close(copy);
		}
		complete = true;
	}

	/**
	 * Queues the folder, then what it holds: each file with its stored versions, the full one
	 * first and then its deltas, as the index orders them.
	 */
	private void listFolder(BackupFileSystem2 copy, String job, FileEntry folder)
	{
		BackupEntry entry = newEntry(folder.getFullPath(), "T");
		entry.addVersion(folder);
		add(entry);
		LinkedHashMap files = new LinkedHashMap();
		for (Iterator i = list(copy, job, folder.getFullPath()); i.hasNext();)
		{
			FileEntry child = (FileEntry) i.next();
			// a decrypt's filter (BackupSet2) leaves out what it does not match
			if (fileSet instanceof BackupSet2 && !((BackupSet2) fileSet).accepts(child))
				continue;
			if (child.isDir())
			{
				listFolder(copy, job, child);
			}
			else if ("F".equals(child.getType()) || "D".equals(child.getType()) || "I".equals(child.getType()))
			{
				if (!files.containsKey(child.getFullPath()))
					files.put(child.getFullPath(), newEntry(child.getFullPath(), "F"));
				((BackupEntry) files.get(child.getFullPath())).addVersion(locate(copy, child));
			}
		}
		for (Iterator i = files.values().iterator(); i.hasNext();)
			add((BackupEntry) i.next());
	}

	/**
	 * What the folder holds in the job, or as of the time.
	 */
	private static Iterator list(BackupFileSystem2 copy, String job, String path)
	{
		return "Current".equals(job) ? copy.listBackupFiles(job, path)
			: copy.listFilesBefore(job, path, new FileSelectionFilter(), 0, -1, "", false).getEntries().iterator();
	}

	/**
	 * The folder ("T") or file of the path in the job, or as its folder listed it as of the time;
	 * null where it is not.
	 */
	private static FileEntry find(BackupFileSystem2 copy, String job, String path, String type)
	{
		if ("Current".equals(job))
			return copy.findBackupFile(job, path, type, "");
		for (Iterator i = list(copy, job, FileEntry.getParent(path)); i.hasNext();)
		{
			FileEntry entry = (FileEntry) i.next();
			if (entry.getFullPath().equals(path) && entry.isDir() == "T".equals(type))
				return entry;
		}
		return null;
	}

	/**
	 * The version with the data file it has in the local copy: under its job's folder of the
	 * hashed parent path, by the hashed name of its path, type and backup job.
	 */
	private static FileEntry locate(BackupFileSystem2 copy, FileEntry version)
	{
		version.setHashedPath(version.getInBackupJob() + File.separator + BackupFileSystem2.hashFile(FileEntry.getParent(version.getFullPath())));
		version.setHashedName(BackupFileSystem2.hashFile(version.getFullPath(), version.getType(), version.getBackupJob()));
		version.setBSetPath(copy.getHome().getPath());
		version.getFile(true);
		return version;
	}

	private BackupEntry newEntry(String path, String type)
	{
		XmlElement node = new XmlElement("F");
		node.setAttribute("N", path);
		node.setAttribute("Y", type);
		BackupEntry entry = new BackupEntry();
		entry.load(node);
		return entry;
	}
}
