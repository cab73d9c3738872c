package com.ixdaria.backup;

import com.ixdaria.obc.SftIndexFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * Builds the backup tree of transaction log files found under a backup set's delta folder. The
 * files sit below a ROOT node and a "Microsoft SQL Server" node.
 */
public class MssqlFileTreeBuilder extends LocalFileTree
{
	private static ObcRes res = ObcConfig.getRes();
	
	private ObcConfig context;

	private String deltaRootPath; // Absolute path of the delta folder being walked.

	private FileScanner fileScanner = new FileScanner();

	public MssqlFileTreeBuilder(SftIndexFile backupJob, ObcConfig context, BackupSetEvent event)
	{
		this(backupJob, "", context, event);
	}

	public MssqlFileTreeBuilder(SftIndexFile backupJob, String name, ObcConfig context, BackupSetEvent event)
	{
		super(backupJob, name, event);
		this.context = context;
	}

	/**
	 * Builds the file tree for the transaction log files under the delta folder of the backup set and
	 * returns its root.
	 * 
	 * @param rollForwardTime The time the files are listed up to.
	 * @throws IOException
	 */
	public final MssqlFileTreeBuilder buildTree(BackupSet backupSet, long rollForwardTime) throws IOException
	{

		// The flag is reset so that a cancel from an earlier run does not stop this build at once.
		// The listener added here is removed in the finally block on every exit.
		this.cancelled = false;
		this.event.addListener(this.logListener);

		try
		{
			MssqlFileTreeBuilder root = new MssqlFileTreeBuilder(this.getStore(), "ROOT", context, event);

			MssqlFileTreeBuilder logRoot = new MssqlFileTreeBuilder(this.getStore(), "Microsoft SQL Server", context, event);

			root.addDir(logRoot);

			File deltaRoot = new File(backupSet.getBackupDestination(), backupSet.getSessionId());
			Log.debugTag("MSSQLFileTreeLocal.build", deltaRoot.getAbsolutePath() + " RollForward at"+DateUtil.formatDate(new Date(rollForwardTime), "yyyy-MM-dd HH:mm:ss"));

			// The scanner must be filled before the walk, because listEntries and getEntry read
			// from it.
			this.fileScanner.scan(deltaRoot, rollForwardTime, true);

			// This must be set before walkFiles, since names are cut after this prefix plus one
			// separator. Root "C:\d\S1" and path "C:\d\S1\db\a.trn" give "db\a.trn".
			deltaRootPath = deltaRoot.getAbsolutePath();
			// walks the delta folder and adds the entries listed up to the roll forward time
			walkFiles(deltaRoot, logRoot, backupSet, rollForwardTime);

			return root;
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			this.event.removeListener(this.logListener);
		}
	}

	/**
	 * This method builds file nodes and dir nodes.
	 */
	private final void walkFiles(File file, BackupNode parent, BackupSet backupSet, long rollForwardTime) throws IOException
	{

		// Cancel is checked on every entry, so a cancelled build returns a partly filled tree.
		if(this.cancelled) { return; }

		String filePath = file.getAbsolutePath();
		
		// A missing path is warned both locally and to the server, then skipped rather than
		// thrown.
		if(!file.exists())
		{
			String message = this.res.getMessage("BS_FILE_DOES_NOT_EXIST", filePath);
			this.event.fireLogWarnEvent(message);
			this.event.fireLogServerWarnEvent(message);
			return;
		}

		if(file.isFile())
		{
			addFileNode(file, parent, backupSet);
		}
		else if(file.isDirectory())
		{

			if(!file.canRead())
			{
				String message = this.res.getMessage("BS_ACCESS_DENIED", file.getAbsolutePath());
				this.event.fireLogWarnEvent(message);
				this.event.fireLogServerWarnEvent(message);
				return;
			}
			
			Log.debugTag("MSSQLFileTreeLocal.build", " TimeFolder list at "+DateUtil.formatDate(new Date(rollForwardTime), "yyyy-MM-dd HH:mm:ss"));
		
			Collection fileSet = this.fileScanner.listEntries(file, rollForwardTime);

			for(Iterator it = fileSet.iterator(); it.hasNext();)
			{
				PathEntry pe = (PathEntry) it.next();
				// The entry's link file is walked, not the path the entry was listed under.
				File f = pe.getLinkFile(); // get latest pe file name

				if(f.isFile())
				{
					// Files are added to the current parent; only directories get a node of their
					// own.
					walkFiles(f, parent, backupSet, rollForwardTime);
				}
				else if(f.isDirectory())
				{
					String folderPath = f.getAbsolutePath();

					// Constructs node name to be stored with remote directory path attached to Tx log.
					String nodeName = restoreDrivePath("Microsoft SQL Server" + File.separator + folderPath.substring(deltaRootPath.length() + 1));
					
					// The directory node's name is the path relative to deltaRootPath, passed through
					// restoreDrivePath.
					MssqlFileTreeBuilder db = new MssqlFileTreeBuilder(this.getStore(), nodeName, this.context, this.event);

					parent.addDir(db);
					walkFiles(f, db, backupSet, rollForwardTime);
				}
			}
		}
	}

	/**
	 * Adds a file node to parent node.
	 * 
	 * @param file
	 * @param parent
	 * @throws IOException
	 */
	private final void addFileNode(File file, BackupNode parent, BackupSet backupSet) throws IOException
	{

		if(this.cancelled) { return; }

		String filePath = file.getAbsolutePath();
		PathEntry pe = fileScanner.getEntry(filePath);
		
		// The remote name is cut from this original path, so it must start with deltaRootPath plus a
		// separator.
		filePath = pe.getOriginalPath();
		
		// This only warns; a path that is not a regular file still goes on to the checks below.
		if(!file.exists() || !file.isFile())
		{
			this.event.fireLogWarnEvent("File expected");
		}
		
		if(!file.canRead())
		{
			this.event.fireLogWarnEvent(res.getMessage("BS_ACCESS_DENIED",filePath));
			return;
		}

		// Constructs node name to be stored with remote directory path attached
		// to Tx log.
		String remoteFileName = "Microsoft SQL Server" + File.separator + filePath.substring(deltaRootPath.length() + 1);

		// When MSSQL is not enabled, only files whose name contains "master" are kept. Other files
		// are warned about and skipped.
		if(!this.context.getSessionInfo().isMssqlEnabled() && file.getName().indexOf("master") == -1)
		{
			String mgs = this.res.getMessage("BS_MSSQL_NOT_ENABLED",filePath);

			this.event.fireLogWarnEvent(mgs);
			return;
		}

		FileEntry bf = new FileEntry(file, remoteFileName);

		parent.addFile(bf);
	}
}
