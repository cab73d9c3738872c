package com.ixdaria.backup;

import com.ixdaria.obc.SftIndexFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * Builds a tree of backup nodes from files under the session directory of the backup destination.
 */
public class FileTreeBackup extends LocalFileTree
{
	private static ObcRes res = ObcConfig.getRes();

	private FileScanner fileScanner = new FileScanner();
	private String sourceRootPath;
	private ObcConfig config;

	/**
	 * Creates a new FileTreeBackup object.
	 *
	 * @param store the Store object which this file tree belongs to.
	 */
	public FileTreeBackup(final SftIndexFile store,
		final ObcConfig config,
		final BackupSetEvent event)
	{
		this(store, "", config, event);
	}

	/**
	 * Creates a new FileTreeBackup object.
	 *
	 * @param key the directory key.
	 * @param store the Store object which this file tree belongs to.
	 */
	public FileTreeBackup(final SftIndexFile store,
		final String key,
		final ObcConfig config,
		final BackupSetEvent event)
	{
		super(store, key, event);
		this.config = config;
	}

	/**
	 * Searches the source of the backup set for files and builds a file tree of them.
	 *
	 * @param backupSet the backup set to scan
	 * @param lastBackupTime the last backup time
	 * @return the root node of the file tree
	 */
	public final FileTreeBackup scanTree(final BackupSet backupSet, final long lastBackupTime)
		throws IOException
	{
		// clear history of cancelled
		cancelled = false;
		// listen to the event while scanning
		event.addListener(logListener);

		try
		{
			FileTreeBackup rootNode = new FileTreeBackup(getStore(), "ROOT", config, event);

			// The scan root is the destination joined with the session id. sourceRootPath keeps its
			// absolute path so that keys can be cut relative to it.
			File backupSource = new File(backupSet.getBackupDestination(), backupSet.getSessionId());
			fileScanner.prepare(backupSource, lastBackupTime, true);
			sourceRootPath = backupSource.getAbsolutePath();
			scanPath(backupSource, rootNode, backupSet, lastBackupTime);

			return rootNode;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// Removed on every exit, so the log listener never stays attached after a scan.
			event.removeListener(logListener);
		}
	}

	private final void scanPath(File path,
		BackupNode parent,
		BackupSet backupSet,
		long lastBackupTime)
		throws IOException
	{
		// A cancellation stops the recursion at the next path visited.
		if(cancelled)
		{
			return;
		}

		String absPath = path.getAbsolutePath();

		if (path.exists())
		{
			if (path.isFile())
			{
				addFile(path, parent, backupSet);
			}
			else if (path.isDirectory())
			{
				// An unreadable directory is reported to both the local and server logs, and its
				// contents are skipped.
				if (!path.canRead())
				{
					String info = res.getMessage("BS_ACCESS_DENIED", path.getAbsolutePath());
					event.fireLogWarnEvent(info);
					event.fireLogServerWarnEvent(info);
					return;
				}

				Collection filelst = fileScanner.listFiles(path, lastBackupTime);
				Iterator filelstIter = filelst.iterator();
				while (filelstIter.hasNext())
				{
					PathEntry entry = (PathEntry)filelstIter.next();
					File f1 = entry.getLinkFile();
					// Files go into the current parent. Each directory gets its own node, which
					// becomes the parent for its contents.
					if (f1.isFile())
					{
						scanPath(f1, parent, backupSet, lastBackupTime);
					}
					else if (f1.isDirectory())
					{
						// With root "/b/s", "/b/s/C/docs" gives "C/docs" before restoreDrivePath.
						// The path must lie under the root, or substring throws.
						String name = f1.getAbsolutePath().substring(sourceRootPath.length() + 1);
						name = restoreDrivePath(name);
						FileTreeBackup node = new FileTreeBackup(getStore(), name, config, event);
						parent.addDir(node);
						scanPath(f1, node, backupSet, lastBackupTime);
					}
				}
			}
		}
		else
		{
			String info = res.getMessage("BS_FILE_DOES_NOT_EXIST", absPath);
			event.fireLogWarnEvent(info);
			event.fireLogServerWarnEvent(info);
			return;
		}
	}

	/**
	 * Adds the file to parent node in the file tree.
	 *
	 * @param f the file to be added.
	 * @param parent the parent node of the node.
	 */
	private final void addFile(File f, BackupNode parent, BackupSet backupSet)
		throws IOException
	{
		if (cancelled)
		{
			return;
		}

		String absPath = f.getAbsolutePath();
		// Keys come from the original path reported by the scanner, not from the path on disk.
		String originalPath = fileScanner.getFileDetail(absPath).getOriginalPath();

		if ((!f.exists()) || (!f.isFile()))
		{
			// This is only a warning, and processing continues.
			event.fireLogWarnEvent("File expected");
		}

		if (!f.canRead())
		{
			event.fireLogWarnEvent(res.getMessage("BS_ACCESS_DENIED", originalPath));
			event.fireLogServerWarnEvent(res.getMessage("BS_ACCESS_DENIED", originalPath));
			return;
		}

		// Skip *.nsf if not enabled
		if (!config.getSessionInfo().isLotusNotesEnabled())
		{
			// The match is case-insensitive, so "MAIL.NSF" is skipped too. getSessionInfo must not
			// be null here.
			if (originalPath.toLowerCase().endsWith(".nsf"))
			{
				String key = originalPath.substring(sourceRootPath.length() + 1);
				key = restoreDrivePath(key);
				event.fireLogWarnEvent(res.getMessage("BS_LOTUS_NOTES_NOT_ENABLED", key));
				event.fireLogServerWarnEvent(res.getMessage("BS_LOTUS_NOTES_NOT_ENABLED", key));
				return;
			}
		}

		// originalPath must start with sourceRootPath plus one separator. For example, "/b/s/a.txt"
		// gives "a.txt".
		String key = originalPath.substring(sourceRootPath.length() + 1);
		key = restoreDrivePath(key);

		parent.addFile(new FileEntry(f, key));
	}
}
