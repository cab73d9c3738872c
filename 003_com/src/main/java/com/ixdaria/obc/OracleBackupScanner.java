package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import com.ixdaria.afc.util.VersionedFile;

/**
 * <p>
 * Builds the tree of files of an Oracle database backup set.
 */

public class OracleBackupScanner extends DirectoryList
{
	private Map systemUsers;
	private String rootPath;
	private BackupContext context = null;
	private DirectoryCleaner fileScanner = new DirectoryCleaner();

	/**
	 * The empty name marks this as the scanning instance. scan builds its own named root.
	 */
	public OracleBackupScanner(SftIndexFile aDirectory, BackupContext context, BackupSetEvent be)
	{
		this(aDirectory, "", context, be);
	}

	/**
	 * Constructor of folder node.
	 * 
	 * @param aDirectory
	 *            - the index file.
	 * @param name
	 *            - the name of backup set.
	 * @param context
	 *            - the context of the backup.
	 * @param be
	 *            - the event of backup set.
	 */
	public OracleBackupScanner(SftIndexFile aDirectory, String name, BackupContext context,
			BackupSetEvent be)
	{
		super(aDirectory, name, be);
		this.context = context;
	} // end of OracleBackupScanner method
	
	/**
	 * Scan the files in the specicic backup set.
	 * 
	 * @param backupSet -
	 *            the fileset.
	 * @param jobId -
	 *            job id.
	 * @return OracleBackupScanner - the root of the tree.
	 * @throws IOException -
	 *             IO problems.
	 */
	public final OracleBackupScanner scan(BackupSet backupSet, long jobId) throws IOException
	{
		aborted = false;
		// The listener is removed in finally, so it is attached only for the duration of one scan,
		// even when the scan fails.
		backupEvent.addListener(treeListener);

		try
		{
			// Tree shape: "ROOT" contains "Oracle Database Server", which holds the scanned
			// content. The ROOT node is returned, not this instance.
			OracleBackupScanner root = new OracleBackupScanner(getDirectory(), "ROOT", context,
					backupEvent);
			OracleBackupScanner oracleRoot = new OracleBackupScanner(getDirectory(),
					"Oracle Database Server", context, backupEvent);
			root.addChild(oracleRoot);
			File file = new File(backupSet.getDirectory(), backupSet.getFileName());
			// rootPath is the prefix stripped from every path below. A file whose path equals it
			// is named by its bare file name.
			rootPath = file.getAbsolutePath();
			// set roll-forward in base file
			fileScanner.rollForward(file, jobId, true);
			scanDirectory(file, oracleRoot, backupSet, jobId);
			return root;
		}
		catch (Exception ioie) // do all exception handling here
		{
			throw ioie;
		}
		finally
		{
			backupEvent.removeListener(treeListener);
		}
	} // end of scan method

	/**
	 * Scan the folder to get all files in the folder.
	 * 
	 * @param folder -
	 *            the File
	 * @param current -
	 *            the node to add entries to
	 * @param bSet -
	 *            the backup set
	 * @param jobId -
	 *            job id
	 * @throws IOException -
	 *             IO problem
	 */
	private final void scanDirectory(File folder, FileListNode current, BackupSet bSet, long jobId) throws IOException
	{
		// The abort flag is checked at every level, so an abort stops the recursion at the next
		// file or folder.
		if (aborted)
		{
			return;
		}
		String folderName = folder.getAbsolutePath();

		if (!folder.exists())
		{
			String message = messages.getMessage("BS_FILE_DOES_NOT_EXIST", folderName);
			backupEvent.fireLogWarnEvent(message);
			backupEvent.fireLogServerWarnEvent(message);
			return;
		}
		if (folder.isFile())
		{
			addFileEntry(folder, current, bSet);
		}
		else if (folder.isDirectory())
		{
			if (!folder.canRead())
			{
				String message = messages.getMessage("BS_ACCESS_DENIED",
						folder.getAbsolutePath());
				backupEvent.fireLogWarnEvent(message);
				backupEvent.fireLogServerWarnEvent(message);
				return;
			}
			// Entries come from fileScanner for the given job, not from a plain directory listing.
			Collection files = fileScanner.listFiles(folder, jobId);
			for (Iterator i = files.iterator(); i.hasNext();)
			{
				VersionedFile bf = (VersionedFile) i.next();
				File tempFile = bf.getFile();
				// A missing entry is warned about locally and to the server, then skipped while
				// the loop continues.
				if (!tempFile.exists())
				{
					String message = messages.getMessage("BS_FILE_DOES_NOT_EXIST", tempFile);
					backupEvent.fireLogWarnEvent(message);
					backupEvent.fireLogServerWarnEvent(message);
				}
				else if (tempFile.isFile())
				{
					scanDirectory(tempFile, current, bSet, jobId);
				}
				else if (tempFile.isDirectory())
				{
					String folderRealName = tempFile.getAbsolutePath();

					// Example: rootPath "/data/set" and folder "/data/set/db/arch" give the node
					// name "Oracle Database Server/db/arch", using the platform separator. Files
					// are added to the current node, while folders get a new child node.
					folderName = "Oracle Database Server" + File.separator
							+ folderRealName.substring(rootPath.length() + 1);
					OracleBackupScanner subFolderNode = new OracleBackupScanner(getDirectory(),
							folderName, context, backupEvent);
					current.addChild(subFolderNode);
					scanDirectory(tempFile, subFolderNode, bSet, jobId);
				}
			}
		}
	} // end of scan method

	/**
	 * Establish the file entry for tree view from a file.
	 * 
	 * @param file -
	 *            the File
	 * @param current -
	 *            the parent node
	 * @param bSet -
	 *            the backup set
	 * @throws IOException -
	 *             IO exeption
	 */
	private final void addFileEntry(File file, FileListNode current, BackupSet bSet) throws IOException
	{
		if (aborted)
		{
			return;
		}
		String name = file.getAbsolutePath();

		String realName = "Oracle Database Server" + File.separator
				+ (name.length() > rootPath.length() ? name.substring(rootPath.length() + 1)
						: file.getName());

		// These conditions only log. The checks below still run.
		if (!file.exists() || !file.isFile())
		{
			backupEvent.fireLogWarnEvent("File expected");
		}

		if (!file.canRead())
		{
			backupEvent.fireLogWarnEvent(messages.getMessage("BS_ACCESS_DENIED", name));
		}
		else if (!context.getConfig().isOracleEnabled() && !isSystemOwned(bSet, file.getName()))
		{
			backupEvent.fireLogWarnEvent(messages.getMessage("BS_ORACLE_NOT_ENABLED", name));
		}
		else
		{
			FileNameSetting of = new FileNameSetting(file, realName);
			current.addFile(of);
		}
	} // end of addFileEntry

	/**
	 * The datafile map is loaded once per scanner instance and cached. If loading fails, this
	 * returns false and leaves the map null, so the next call connects again. Keys are normalized
	 * and compared exactly with the bare file name.
	 */
	private final boolean isSystemOwned(BackupSet bSet, String fn)
	{
		String systemUser = "SYSTEM";
		if (systemUsers == null)
		{
			String user = bSet.getUserName();
			String password = bSet.getPassword();
			String database = bSet.getHost();
			String sid = bSet.getSid();
			String port = bSet.getPort();
			String dumpPath = bSet.getSpfileName();
			String destination = new File(new File(bSet.getDirectory()), bSet.getFileName())
					.getAbsolutePath();
			try
			{
				OracleBackup ob = new OracleBackup(context, database, sid, port, user, password,
						destination);
				try
				{
					systemUsers = ob.getDatafileTablespaceMap();
				}
				finally
				{
					// The connection is closed even when fetching the map throws.
					ob.closeConnection();
				}
			}
			catch (Exception e)
			{
				backupEvent.fireLogWarnEvent(e.toString());
				return false;
			}
		}

		Set entries = systemUsers.entrySet();
		for (Iterator iter = entries.iterator(); iter.hasNext();)
		{
			Map.Entry map = (Map.Entry) iter.next();
			String key = (String) map.getKey();
			String value = (String) map.getValue();

			if (FileUtil.normalize(key).equals(fn))
			{
				if (systemUser.equals(value))
				{
					return true;
				}
			}
		}
		return false;
	}

}
// end of OracleBackupScanner class
