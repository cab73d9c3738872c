/*
 * Builds a tree of restorable files by walking a session's folder under the backup destination, as
 * it stood at a given time. scanTree rolls the scanner forward to that time and records the
 * session folder's path. It then recurses through scanDirectory, which lists each directory
 * through the scanner and hands files to addFile. Every entry is named by its path relative to
 * that folder, mapped back through restoreDrivePath. Unreadable entries raise a warning and are
 * skipped, and setting cancelled stops the walk early.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.SftIndexFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.encryptedio.ExchangeBackup;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

public class LocalFileTree2
	extends LocalFileTree
{
	private static ObcRes resources = ObcConfig.getRes();

	private FileScanner scanner = new FileScanner();
	/**
	 * Set by scanTree before the walk starts; scanDirectory and addFile cut it off the front of
	 * every path, so neither may run before it is set.
	 */
	private String backupDirPath;

	private ObcConfig context;

	public LocalFileTree2(SftIndexFile jobstore, ObcConfig context, BackupSetEvent event)
	{
		this(jobstore, "", context, event);
	}

	public LocalFileTree2(SftIndexFile jobstore, String dirname, ObcConfig context, BackupSetEvent event)
	{
		super(jobstore, dirname, event);
		this.context = context;
	}

	public final LocalFileTree2 scanTree
		(BackupSet bs, BackupSetEvent event, long ts)
		throws IOException
	{
		cancelled = false;
		// The log listener is attached only while the scan runs and is removed in the finally
		// block, even when the scan fails.
		event.addListener(logListener);
		try
		{
			LocalFileTree2 tree = new LocalFileTree2(getStore(),
					"ROOT", context, this.event);
			// The session folder is the session id under the backup destination, for example a
			// destination of /dest and session S1 give /dest/S1.
			File backupDir = new File(bs.getBackupDestination(),
					bs.getSessionId());
			Log.debugTag("LocalTree", backupDir.getAbsolutePath());
			scanner.rollForward(backupDir, ts, true);
			Log.debugTag("rollForward", Long.toString(ts));
			backupDirPath = backupDir.getAbsolutePath();
			scanDirectory(backupDir, tree, bs, ts);

			return tree;
		}
		catch (Exception e)
		{
			throw e;
		} finally
		{
			event.removeListener(logListener);
		}
	}

	private final void scanDirectory(File file, BackupNode tree,	
			BackupSet bs, long ts)
			throws IOException
	{
		if (cancelled)
		{
			return;
		}
		String path = file.getAbsolutePath();
		Log.debugTag("LocalTree", path);
		// An unreadable entry is reported on both the local and the server warning channel, and
		// its subtree is skipped.
		if (!file.canRead())
		{
			String msg = resources.formatString("BS_ACCESS_DENIED", file.getAbsolutePath());
			event.fireLogWarnEvent(msg);
			event.fireLogServerWarnEvent(msg);
			return;
		} else
		{
			if (file.isFile())
			{
				Log.debugTag("Add file", file.getAbsolutePath() + " is File");
				addFile(file, tree, bs);
			}
			else if (file.isDirectory())
			{
				Log.debugTag("FileTree", file.getAbsolutePath() + " is Dir");
			   	if (!file.exists())
				{
					String msg = resources.formatString("BS_FILE_DOES_NOT_EXIST", path);
					event.fireLogWarnEvent(msg);
					event.fireLogServerWarnEvent(msg);
					return;

				}
				// Entries come from the scanner's view at time ts, and each one is used through
				// its link file.
				Collection list = scanner.listFiles(file, ts);
				Log.debugTag("List", file.getAbsolutePath());
				Log.debugTag(file.getAbsolutePath(), Integer.toString(list.size()));       
				Iterator iter = list.iterator();

				while (iter.hasNext())
				{
					PathEntry entry = (PathEntry) iter.next();
					File child = entry.getLinkFile();
					Log.debugTag("TimedFolder", child.getAbsolutePath());
					if (child.isFile())
					{
						scanDirectory(child, tree, bs, ts);
					} else if (child.isDirectory())
					{
						// The +1 drops the separator: with backupDirPath /dest/S1, a child at
						// /dest/S1/C/data gives C/data. The child must lie under backupDirPath.
						String relativePath = child.getAbsolutePath().substring(
								backupDirPath.length() + 1);
						String dirname = restoreDrivePath(relativePath);
						LocalFileTree2 childTree = new LocalFileTree2(getStore(),
								dirname, context, event);
						Log.debugTag("Add dir", child.getAbsolutePath());
						tree.addDir(childTree);
						scanDirectory(child, childTree, bs, ts);
					}
				}
			}
		}
	}

	private final void addFile(File file, BackupNode tree, BackupSet bs)
			throws IOException
	{
		if (cancelled)
		{
			return;
		}
		String path = file.getAbsolutePath();
		String revert2OriginalPath = scanner.getFileView(path).getOriginalPath();
		Log.debugTag("TimedFolder.FileView ", revert2OriginalPath);
		// Only a warning; the method carries on with the entry.
		if (!file.exists() || !file.isFile())
		{
			event.fireLogWarnEvent("File expected");
		}
		if (!file.canRead())
		{
			String details = resources.formatString("BS_ACCESS_DENIED", revert2OriginalPath);
			event.fireLogWarnEvent(details);
			event.fireLogServerWarnEvent(details);
			return;
		}
		// Uses the original path reported by the scanner's file view, not the link file's path, so
		// the name reflects where the file came from.
		String revertPath = revert2OriginalPath.substring(backupDirPath.length() + 1);
		String name = restoreDrivePath(revertPath);
		Log.debugTag("revert2OriginalPath ", name);
		// The version is "2007" when ExchangeBackup.installed is true, and empty otherwise.
		String version = ExchangeBackup.installed ? "2007" : "";
		tree.addFile(new LocalBackupFile(file, name, version));
	}
}
