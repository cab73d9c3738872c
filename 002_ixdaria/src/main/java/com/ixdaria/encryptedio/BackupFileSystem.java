/*
 * Keeps the data files of one backup set on disk or behind a FileSystemProxy, on top of the index
 * it inherits from BackupSetIndex. A client path is mapped to a data file under home/job/folder,
 * where the folder comes from the CRC32 of the parent path and the file name from the CRC32 of the
 * full path, the job and a type suffix. Copy, move and delete look entries up in the index, change
 * the data files, rewrite headers, update the index and report affected entries into a caller's
 * BackupFileList2. When an RpsSender is configured, moves and deletes check which file it is
 * sending and may wait for it, cancel it or re-queue it. Most file operations go through the
 * inherited fileSystem when it is set and through FileOps otherwise, and writerThread with
 * lastAccessTime records who writes and when the set was last used.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.StringUtil;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Adds copy, move, delete and lookup of backup files to the inherited index, plus path naming
 * helpers and replication-aware header writing.
 */
public class BackupFileSystem extends BackupSetIndex implements BackupEventSource, DeltaConstants
{
	/**
	 * May be null; then no sender is created and the superclass receives a null root path.
	 */
	protected RpsConfig rpsConfig;

	/**
	 * Taken from rpsConfig at construction and null when the config is null, so each replication
	 * branch tests it for null or goes through a helper that does.
	 */
	protected RpsSender rpsSender;

	/**
	 * Derived from sBFSPath by FileOps.getName; getBackupSetName returns this field, not
	 * backupSetName.
	 */
	private String userName;
	private String backupSetId;
	/**
	 * Set from the sBackupSetUser argument and returned by getBackupSetName2.
	 */
	private String backupSetName;

	/**
	 * Set from the isCDPUser constructor argument; in this class it only decides whether
	 * setWriterThread fires its debug event.
	 */
	protected boolean logEnabled;

	protected BackupFileSystem(String sBFSPath, String sBackupSetID, String sBackupSetUser, boolean isCDPUser, RpsConfig rpsConfig, String path, EventHandler eventHandler)
			throws BfsCopyException, ConfigException
	{
		// Same as the full constructor with no lock client.
		this(sBFSPath, sBackupSetID, sBackupSetUser, isCDPUser, rpsConfig, path, eventHandler, null);
	}

	protected BackupFileSystem(String sBFSPath, String sBackupSetID, String sBackupSetUser, boolean isCDPUser, RpsConfig rpsConfig, String path, EventHandler eventHandler,
			EventHandler lockClient) throws BfsCopyException, ConfigException
	{
		// The index root path is the RPS root path when a config is given, otherwise null.
		super(sBFSPath, sBackupSetID, rpsConfig == null ? null : rpsConfig.getRootPath(), path, eventHandler, lockClient);
		this.userName = FileOps.getName(sBFSPath);
		this.backupSetId = sBackupSetID;
		this.backupSetName = sBackupSetUser;
		this.logEnabled = isCDPUser;
		this.rpsConfig = rpsConfig;

		if(rpsConfig != null)
			this.rpsSender = rpsConfig.getSender();
	}

	public static final String init(String sPath)
	{
		// The result is at most four groups of "0x" plus two hex digits with three separators, so
		// 32 characters of capacity is enough unless separator is long.
		StringBuffer sHex = new StringBuffer(32);

		// Splits the 32-bit checksum of sPath into four bytes, high byte first; the & 0xFF mask
		// keeps each value in 0..255 whatever lies above bit 31.
		long crc = getCrc32(sPath);
		long a = (crc >> 24) & 0xFF;
		long b = (crc >> 16) & 0xFF;
		long c = (crc >> 8) & 0xFF;
		long d = (crc) & 0xFF;

		// Each byte becomes "0x" plus two lowercase hex digits; for a checksum of 0x0A1B2C3D the
		// groups are "0x0a", "0x1b", "0x2c" and "0x3d", joined by separator.
		sHex.append("0x");
		// Long.toHexString gives a single digit below 16, so a byte of 5 becomes "0x05" rather
		// than "0x5" and every group keeps the same width.
		if(a < 16)
		{
			sHex.append("0");
		}
		sHex.append(Long.toHexString(a));
		sHex.append(separator);

		sHex.append("0x");
		if(b < 16)
		{
			sHex.append("0");
		}
		sHex.append(Long.toHexString(b));
		sHex.append(separator);

		sHex.append("0x");
		if(c < 16)
		{
			sHex.append("0");
		}
		sHex.append(Long.toHexString(c));
		sHex.append(separator);

		sHex.append("0x");
		if(d < 16)
		{
			sHex.append("0");
		}
		sHex.append(Long.toHexString(d));

		return sHex.toString();
	}

	/**
	 * The name is the decimal CRC32 of the full client path, then the job and a suffix chosen by
	 * type; with a checksum of 305419896 and job "J1", type "C" gives "305419896.J1.chk", "FT"
	 * gives "305419896.tmp" without the job, and any unlisted type such as "F" or "T" gives just
	 * "305419896". copyBackupFile relies on the job sitting between the first and second dot.
	 */
	public static final String getFileNameForType(String path, String type, String jobId)
	{
		if("D".equals(type) || "I".equals(type))
		{
			return Long.toString(getCrc32(path)) + "." + jobId + ".del";
		}
		else if("C".equals(type) || "CD".equals(type))
		{
			return Long.toString(getCrc32(path)) + "." + jobId + ".chk";
		}
		else if("LD".equals(type))
		{
			return Long.toString(getCrc32(path)) + "." + jobId + ".lda";
		}
		else if("LC".equals(type))
		{
			return Long.toString(getCrc32(path)) + "." + jobId + ".lch";
		}
		else if("FT".equals(type))
		{ // Temporary file
			return Long.toString(getCrc32(path)) + ".tmp";
		}
		else
		{
			return Long.toString(getCrc32(path));
		}
	}

	/**
	 * Builds home/sFullBackupJob/<folder>, where the folder is "root" for a null or empty parent
	 * path and the dotted hex form from init otherwise.
	 */
	public static File getBackupFolder(File home, String sFullBackupJob, String sPath)
	{
		File fHome = new File(home, sFullBackupJob);

		if(sPath == null || "".equals(sPath))
		{
			return new File(fHome, "root");
		}
		else
		{
			String sInit = init(sPath);

			return new File(fHome, sInit);
		}
	}

	/**
	 * Returns names of job folders under fParent: through the proxy when lfs is given, which then
	 * requires a non-null fParent, and through java.io.File otherwise.
	 */
	public static Collection listFileNames(FileSystemProxy lfs, File fParent)
	{
		Collection listItems = new ArrayList();

		if(lfs != null)
		{
			listItems = lfs.listPaths(fParent.getPath());
		}
		else
		{
			if(fParent != null)
			{
				File[] flist = fParent.listFiles();

				// File.listFiles returns null when fParent is not a readable directory, which
				// leaves the empty list in place.
				if(flist != null)
					listItems = Arrays.asList(flist);
			}
		}

		// A fresh mutable list is returned for an empty listing, not the list from the proxy or
		// Arrays.asList.
		if(listItems.isEmpty())
		{
			return new ArrayList(1);
		}
		else
		{
			Collection listFileNames = new ArrayList(listItems.size());

			Iterator it = listItems.iterator();
			ListEntry cle;
			File file;

			while(it.hasNext())
			{
				cle = null;
				file = null;

				Object entry = it.next();

				// Proxy results are ListEntry objects and local results are File objects; any
				// other element type is skipped.
				if(entry instanceof ListEntry)
					cle = (ListEntry)entry;
				else if(entry instanceof File)
					file = (File)entry;

				if(cle != null)
				{
					// Proxy entries count when isValid holds, local entries only when they are
					// directories.
					if(cle.isValid())
					{
						listFileNames.add(cle.getName());
					}
				}
				else if(file != null)
				{
					if(FileOps.isDirectory(file))
					{
						listFileNames.add(file.getName());
					}
				}
			}

			return listFileNames;
		}
	}

	/**
	 * @param entry
	 * @return true if the file is a stale version
	 */
	public boolean isStaleVersion(FileEntry entry)
	{
		// A missing entry counts as stale, and a directory is stale only when marked deleted.
		if(entry == null)
			return true;

		if(entry.isDir())
		{
			if(entry.isDeleted())
				return true;
			else
				return false;
		}

		// Deleted files are stale; a type "F" entry becomes stale once at least one delta has been
		// made from it, and needs no directory scan.
		if(entry.isDeleted())
			return true;
		else if(entry.getType().equals("F"))
		{
			if(entry.getNumOfDeltaMade() > 0)
				return true;
			else
				return false;
		}

		// For other files, every non-directory entry with the same full path in the same job and
		// parent directory is gathered, split into checksum pair files and delta files; one entry
		// can land in both lists.
		ArrayList lFileSameName = new ArrayList(10);
		ArrayList lMetaSameName = new ArrayList(10);
		FileEntry e = null;

		String sInBkJob = entry.getInBackupJob();
		String sFullPath = entry.getFullPath();
		// The scan uses the job the entry is stored in and the entry's parent client path.
		BackupFileIterator2 iDirFiles = listBackupFiles(sInBkJob, FileOps.getParentPath(sFullPath));
		while(iDirFiles.hasNext())
		{
			e = (FileEntry)iDirFiles.next();

			if(e.isDir())
				continue;

			if(!sFullPath.equals(e.getFullPath()))
				continue;

			if(e.isChecksumPairFile())
				lMetaSameName.add(e);

			if(e.isDeltaFile())
				lFileSameName.add(e);
		}

		// After sorting with fileComparator, the element at index 0 is the reference the entry is
		// compared against.
		Collections.sort(lMetaSameName, fileComparator);
		Collections.sort(lFileSameName, fileComparator);

		// A checksum pair file whose backup job sorts at or after the reference is current; an
		// older one falls through to the delta test and ends stale unless it is also a delta file.
		if(entry.isChecksumPairFile())
		{
			if(lMetaSameName.size() < 1)
			{
				/**
				 * file with the same name doesn't exists in backup set
				 */
				return true;
			}

			FileEntry maxUpdateMetaFile = (FileEntry)lMetaSameName.get(0);

			// Job ids are compared as strings; for names of the fixed-width form
			// dddd-dd-dd-dd-dd-dd this matches comparing their fields as numbers from left to
			// right.
			if(entry.getBackupJob().compareTo(maxUpdateMetaFile.getBackupJob()) >= 0)
			{
				return false;
			}
		}

		if(entry.isDeltaFile())
		{
			if(lFileSameName.size() < 1)
			{
				/**
				 * file with the same name doesn't exists in backup set
				 */
				return true;
			}

			FileEntry maxUpdateFile = (FileEntry)lFileSameName.get(0);

			// A delta file is stale when its backup job sorts before the reference, so with
			// reference "J2" an entry of job "J1" is stale and one of "J2" is not.
			if(entry.getBackupJob().compareTo(maxUpdateFile.getBackupJob()) < 0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		// Reached by entries that are neither delta nor checksum pair files, and by older checksum
		// pair files that are not delta files.
		return true;
	}

	public FileEntry copyBackupFile(String sFromJob, String sFromPath, String sToJob, String sToPath, String sFromType, String sFullBackupJob, String sBackupByJob,
			BackupFileList2 toBeRemoved) throws IOException
	{
		// Copying onto the same job and path is a no-op returning null, except inside "Current",
		// where it re-registers the entry; the job match ignores case.
		if(sFromJob.equalsIgnoreCase(sToJob) && sFromPath.equals(sToPath) && !"Current".equals(sToJob))
			return null;

		// The source has to be in the index; a missing entry ends with an IOException before
		// anything on disk changes.
		FileEntry entryFrom = findBackupFile(sFromJob, sFromPath, sFromType, sFullBackupJob);
		if(entryFrom == null)
		{
			String sMessage = "[BackupFileSystem.copy]" + " Source file Job=''{0}'' ClientPath=''{1}'' Path=''{2}'' BackupByJob=''{3}''" + " does not exist.";
			throw new IOException(MessageFormat.format(sMessage, sFromJob, sFromPath, sFromType, sFullBackupJob));
		}

		// The source entry is relabelled with sBackupByJob, and for delta and checksum pair files
		// its data file is renamed so the job in the name matches.
		entryFrom.setBackupJob(sBackupByJob);
		File fileFrom = entryFrom.getFile();

		if(entryFrom.isDeltaFile() || entryFrom.isChecksumPairFile())
		{
			String fName = fileFrom.getName();
			// Expects the name form "<crc>.<job>.<rest>": "305419896.J1.del" copied by job "J2"
			// becomes "305419896.J2.del"; a name with its first dot at position 0 or lacking a
			// second dot is left as it is.
			int iPosFirst = fName.indexOf('.', 0), iPosSecond = -1;
			if(iPosFirst > 0)
			{
				iPosSecond = fName.indexOf('.', iPosFirst + 1);
			}

			if(iPosFirst > 0 && iPosSecond > 0)
			{
				String familyPartOfName = fName.substring(0, iPosFirst);
				String backupJobPart = sBackupByJob;
				String endParOfName = fName.substring(iPosSecond);

				File newFile = new File(fileFrom.getParentFile(), familyPartOfName + "." + backupJobPart + endParOfName);

				// The entry takes the new file only when the rename succeeds, so a failed rename
				// leaves entry and disk consistent with the old name.
				if(fileSystem.rename(fileFrom.getPath(), newFile.getPath()))
				{
					entryFrom.setFile(newFile);
				}
			}

			// Checksum pair files get their header rewritten after the rename, with the new job.
			if(entryFrom.isChecksumPairFile())
				writeBackupHeader(entryFrom, rpsSender, fileSystem);
		}

		// For an in-place "Current" copy the relabelled entry is re-added directly, otherwise it
		// is written back under its own job; BfsInvalidException from the add is ignored.
		if(sToJob.equals(sFromJob) && "Current".equals(sToJob) && sFromPath.equals(sToPath))
		{
			try
			{
				addBackupFileDirect("Current", entryFrom);
			}
			catch(BfsInvalidException e)
			{}
		}
		else
			persistBackupFile(entryFrom);

		File fileSource = entryFrom.getFile();
		// A directory entry without a data file has nothing to copy, so the method stops with
		// null.
		if(fileSource == null && entryFrom.isDir())
			return null;

		String sToParent = FileEntry.getParent(sToPath);
		// The destination is a copy of the relabelled source that carries the destination path and
		// sFullBackupJob as its backup job.
		FileEntry entryTo = new FileEntry(entryFrom);
		entryTo.setFullPath(sToPath);
		entryTo.setBackupJob(sFullBackupJob);
		File fileTo = null;

		// In-place "Current" copies keep the source data file for the destination, while other
		// copies get a fresh location assigned by addBackupFileDirect; in both cases the
		// destination's parent directory entries are created first.
		if(sToJob.equals(sFromJob) && "Current".equals(sToJob) && sFromPath.equals(sToPath))
		{
			entryTo.setInBackupJob("Current");
			entryTo.setFile(fileFrom);
			try
			{
				addBackupFileDirect("Current", entryTo);
			}
			catch(BfsInvalidException e)
			{}

			createDirectoryEntry(sToJob, sToParent, sBackupByJob);

			fileTo = fileFrom;
		}
		else
		{
			entryTo.setInBackupJob(sToJob);
			try
			{
				addBackupFileDirect(sToJob, entryTo);
			}
			catch(BfsInvalidException e)
			{}

			createDirectoryEntry(sToJob, sToParent, sBackupByJob);

			fileTo = entryTo.getFile();
		}

		// The parent folder of the destination data file is created when missing, so the output
		// stream below can be opened.
		File fileToParent = fileTo.getParentFile();

		boolean bOK = false;
		if(fileSystem != null)
		{
			bOK = fileSystem.exists(fileToParent.getPath());
		}
		else
		{
			bOK = FileOps.exists(fileToParent);
		}

		if(!bOK)
		{
			if(fileSystem != null)
			{
				fileSystem.mkdirs(fileToParent.getPath());
			}
			else
			{
				FileOps.mkdirs(fileToParent);
			}
		}

		if(fileSystem != null)
		{
			bOK = fileSystem.exists(fileSource.getPath());
		}
		else
		{
			bOK = FileOps.exists(fileSource);
		}

		// When the source data file is gone, the index entries at both destination and source are
		// removed (getBackupFileByPath removes index entries) before the IOException, so the index
		// no longer points at missing data.
		if(!bOK)
		{
			getBackupFileByPath(sToJob, sToPath, sFromType, sFullBackupJob);
			getBackupFileByPath(sFromJob, sFromPath, sFromType, sFullBackupJob);

			String sMessage = "[BackupFileSystem.copy]" + " Source file ''{0}'' (Path ''{1}'') does not exist." + " Index corrected.";
			throw new IOException(MessageFormat.format(sMessage, fileSource.getAbsolutePath(), sFromPath));
		}

		InputStream in = null;
		if(fileSystem != null)
		{
			in = new BufferedInputStream(fileSystem.openInputStream(fileSource.getPath()), 65536);
		}
		else
		{
			in = new BufferedInputStream(new FileInputStream(fileSource), 65536);
		}

		try
		{
			OutputStream out = null;
			if(fileSystem != null)
			{
				out = new BufferedOutputStream(fileSystem.openOutputStream(fileTo.getPath(), false), 65536);
			}
			else
			{
				out = new BufferedOutputStream(new FileOutputStream(fileTo, false), 65536);
			}
			try
			{
				// Copies in 64 KiB chunks through 64 KiB buffers; the output is closed in its own
				// finally, so the header is written only after the data is flushed.
				byte[] b = new byte[65536];
				int iRead;
				while((iRead = in.read(b)) != -1)
				{
					out.write(b, 0, iRead);
				}
			}
			finally
			{
				out.close();
			}

			writeBackupHeader(entryTo, rpsSender, fileSystem);
		}
		catch(Throwable e)
		{
			String sMessage = "[BackupFileSystem.copy]" + " Cannot copy backup file:" + " Job={0}" + " Path=''{1}''" + " -> Job={2}" + " Path=''{3}''";
			IOException ioe = new IOException(MessageFormat.format(sMessage, sFromJob, sFromPath, sToJob, sToPath));
			ioe.initCause(e);

			eventSender.fireSystemErrorEvent(ioe);
			getBackupFileByPath(sToJob, sToPath, sFromType, sFullBackupJob);
			throw ioe;
		}
		finally
		{
			in.close();
		}

		// The destination is written back to the index only when the client path changes; a
		// same-path copy keeps the entry added above.
		if(!sFromPath.equals(sToPath))
		{
			writeBackupHeader(entryTo, rpsSender, fileSystem);

			persistBackupFile(entryTo);
		}

		// The destination goes into the caller's primary list, which is how callers learn which
		// entries were created.
		toBeRemoved.addToPrimaryList(entryTo);

		return entryTo;
	}

	public void moveBackupFile(String sFromJob, String sFromPath, String sToJob, String sToPath, String sFromType, String sFullBackupJob, String sBackupByJob)
			throws IOException
	{
		// A fresh list is used, so the entries the move records are not handed back to the caller.
		BackupFileList2 toBeRemoved = new BackupFileList2();

		try
		{
			moveBackupFileQuietly(sFromJob, sFromPath, sToJob, sToPath, sFromType, sFullBackupJob, sBackupByJob, toBeRemoved);
		}
		catch(BfsStoreException e)
		{
			String sMessage = "Backup File index is removed." + e;

			removeBackupFileIndex(sFromPath, sFromJob, sFromType, sFullBackupJob);

			toBeRemoved.addError(new BfsStoreException(sMessage));
		}
	}

	protected void removeBackupFileIndex(String sFromPath, String sFromJob, String sFromType, String sFromBackupByJob) throws BfsException
	{
		// Fails with BfsException when the entry is not found, instead of silently doing nothing.
		FileEntry entryFrom = findBackupFile(sFromJob, sFromPath, sFromType, sFromBackupByJob);
		if(entryFrom == null)
		{
			String sMessage = "[BackupFileSystem.removeBackupFileIndex]" + " Unable to find backup file for " + " sFromJob='" + sFromJob + "'" + " sFromPath='" + sFromPath
					+ "'" + " sFromType='" + sFromType + "'" + " sFromBackupByJob='" + sFromBackupByJob + "'";
			throw new BfsException(sMessage);
		}

		removeBackupFileFromIndex(sFromJob, entryFrom);
	}

	protected void moveBackupFileQuietly(String sFromJob, String sFromPath, String sToJob, String sToPath, String sFromType, String sFullBackupJob, String sBackupByJob,
			BackupFileList2 toBeRemoved) throws IOException
	{
		try
		{
			// Both CDP flags are false, so the internal move cannot throw
			// MoveNonEmptyFolderException and the catch is never reached through this call.
			moveBackupFileInternal(sFromJob, sFromPath, sToJob, sToPath, sFromType, sFullBackupJob, sBackupByJob, toBeRemoved, false, false);
		}
		catch(MoveNonEmptyFolderException n)
		{
			// not applicable here
		}
	}

	protected void moveBackupFileInternal(String sFromJob, String sFromPath, String sToJob, String sToPath, String sFromType, String sFullBackupJob, String sBackupByJob,
			BackupFileList2 toBeRemoved, boolean isCDPUser, boolean isCDP) throws IOException
	{
		// The source must be in the index, otherwise BfsNotFoundException.
		FileEntry entryFrom = findBackupFile(sFromJob, sFromPath, sFromType, sFullBackupJob);
		if(entryFrom == null)
		{
			String sMessage = "[BackupFileSystem.move]" + " File Job=''{0}'' ClientPath=''{1}'' Type=''{2}'' BackupByJob=''{3}'' does not exist.";
			throw new BfsNotFoundException(MessageFormat.format(sMessage, sFromJob, sFromPath, sFromType, sFullBackupJob));
		}

		File fileFrom = entryFrom.getFile();

		boolean bFileExist = false;
		if(fileSystem != null)
		{
			bFileExist = fileSystem.exists(fileFrom.getPath());
		}
		else
		{
			bFileExist = FileOps.exists(fileFrom);
		}

		// A source whose data file is gone ends in BfsStoreException; for a directory the header
		// is rewritten first.
		if(!bFileExist)
		{
			if(entryFrom.isDir())
				writeBackupHeader(entryFrom, rpsSender, fileSystem);

			String sMessage = "[BackupFileSystem.move]" + " Source file ''{0}'' (Path ''{1}'') does not exist.";
			String sPurge = MessageFormat.format(sMessage, fileFrom.getAbsolutePath(), sFromPath);

			throw new BfsStoreException(sPurge);
		}

		// refreshIndex with false returns false when a completed, indexed child sits directly
		// under the directory, so the directory counts as non-empty; CDP moves then throw
		// MoveNonEmptyFolderException, other moves return without changing anything.
		if(entryFrom.isDir())
		{
			if(!refreshIndex(sFromJob, sFromPath, false))
			{
				if(isCDPUser && isCDP)
				{
					throw new MoveNonEmptyFolderException();
				}
				String sMessage = "[BackupFileSystem.move]" + " Moving non-empty directory Job=''{0}'' ClientPath ''{1}''" + " ServerPath=''{2}''" + " not allowed.";
				MessageFormat.format(sMessage, sFromJob, sFromPath, entryFrom.getFile().getPath());
				return;
			}
		}

		// save lastModified property
		long lastModified = -1;
		if(fileSystem != null)
		{
			lastModified = fileSystem.getLastModified(fileFrom.getPath());
		}
		else
		{
			lastModified = FileOps.lastModified(fileFrom);
		}

		String sToParent = FileEntry.getParent(sToPath);
		FileEntry entryTo = new FileEntry(entryFrom);

		boolean bFileToExist = false;
		// Records whether the destination was already indexed; only a newly indexed destination is
		// later put in the primary list.
		if(findBackupFile(sToJob, sToPath, sFromType, sFullBackupJob) != null)
			bFileToExist = true;

		entryTo.setFullPath(sToPath);
		entryTo.setInBackupJob(sToJob);

		// Moved directories get a new backup start time; files keep the one copied from the
		// source.
		if(entryTo.isDir())
			entryTo.setBackupStartTime(System.currentTimeMillis());

		// Missing parent directory entries are created in the destination job, using the source's
		// backup job when sBackupByJob is null.
		if(sBackupByJob == null)
		{
			createDirectoryEntry(sToJob, sToParent, entryFrom.getBackupJob(), toBeRemoved);
		}
		else
		{
			createDirectoryEntry(sToJob, sToParent, sBackupByJob, toBeRemoved);
		}

		boolean bLog = true;
		// bReplicating is true only when a sender exists with a current target that sorts at or
		// after the source path token by token (see comparePathWithRps).
		boolean bReplicating = isPathBehindRps(fileFrom.getAbsolutePath(), rpsSender);

		if(bReplicating)
		{
			//Loop until file replication completes
			try
			{
				boolean logged = false;
				// Polls once a second while the sender is sending exactly this source file,
				// logging only once; any exception, including an interrupt, stops the wait
				// silently.
				while(rpsSender.getReplicatingFile().equals(fileFrom.getAbsolutePath()))
				{
					if(!logged)
					{
						logged = true;
						eventSender.fireSystemInfoEvent(fileFrom.getAbsoluteFile() + " is being replicated. Waiting for replication of that file to complete...");
					}
					Thread.sleep(1000);
				}
			}
			catch(Exception ex)
			{
				//ignore
			}
		}

		// When replication is enabled and syncing, bLog becomes false for a source not behind the
		// sender, or for one the sender is still replicating; it only picks between the two add
		// methods, which differ only in the shortPath flag.
		if(rpsSender != null && rpsSender.isEnabled() && rpsSender.isSyncing())
		{
			if(bReplicating)
			{
				if(rpsSender.isReplicating(fileFrom.getAbsolutePath()))
				{
					bLog = false;
				}
			}
			else
			{
				bLog = false;
			}
		}

		try
		{
			// The add assigns entryTo its data file location in the destination job;
			// BfsInvalidException is ignored and the move continues with whatever file the entry
			// holds.
			if(bLog)
			{
				addBackupFileDirect(sToJob, entryTo);
			}
			else
			{
				addBackupFileChecked(sToJob, entryTo);
			}
		}
		catch(BfsInvalidException e)
		{}

		File fileTo = entryTo.getFile();
		File fileToParent = fileTo.getParentFile();

		boolean bOK = false;
		if(fileSystem != null)
		{
			bOK = fileSystem.exists(fileTo.getPath());
		}
		else
		{
			bOK = FileOps.exists(fileTo);
		}

		// A file already at the assigned location is deleted so the rename below can take its
		// place; otherwise the destination folder is created when missing.
		if(bOK)
		{
			if(infoEnabled)
			{
				String infoCDPHeader = "user = '" + getBackupSetName() + "' backup set = '" + getBackupSetName2() + "', full path = '" + entryTo.getFullPath() + "', file type = '"
						+ entryTo.getType() + "', run in backup job = '" + entryTo.getInBackupJob() + "', backup job = '" + entryTo.getBackupJob() + "', full backup job = '"
						+ entryTo.getFullBackupJob() + "', CDP = '" + (isCDP ? "Y" : "N") + "'";

				eventSender.fireDebugEvent("Delete duplicated file in retention area = " + fileTo.getAbsolutePath() + ", " + infoCDPHeader);
			}

			//Delete the dup file located in destination path before move (rename)
			if(fileSystem != null)
			{
				fileSystem.delete(fileTo.getPath());
			}
			else
			{
				FileOps.delete(fileTo);
			}
		}
		else
		{
			boolean bToParentExist = false;
			if(fileSystem != null)
			{
				bToParentExist = fileSystem.exists(fileToParent.getPath());
			}
			else
			{
				bToParentExist = FileOps.exists(fileToParent);
			}

			if(!bToParentExist)
			{
				if(fileSystem != null)
				{
					fileSystem.mkdirs(fileToParent.getPath());
				}
				else
				{
					FileOps.mkdirs(fileToParent);
				}
			}
		}
		boolean bOkRename = false;
		boolean bReplicated = false;
		boolean bStopped = false;
		int retry = 0;

		if(traceEnabled && rpsSender != null)
		{
			eventSender.fireDebugEvent("BackupSet ID = " + backupSetId + ". from = " + fileFrom.getAbsolutePath() + ", to = " + fileTo.getAbsolutePath() + ", replicating = "
					+ rpsSender.getCurrentTarget() + ", logDelete = " + bLog + ", from file replicated = " + bReplicating);
		}

		//Move the extension file also if it exists
		boolean isLchModified = false;
		File fileFromExt = entryFrom.getExtFile();
		File fileToExt = entryTo.getExtFile();

		String fullPathFrom = fileFromExt.getPath();
		String fullPathTo = fileToExt.getPath();

		if(fileSystem != null)
		{
			bFileExist = fileSystem.exists(fullPathFrom);
		}
		else
		{
			bFileExist = FileOps.exists(fileFromExt);
		}

		if(bFileExist)
		{
			isLchModified = true;
			boolean bFileToExtExist = false;
			if(fileSystem != null)
			{
				bFileToExtExist = fileSystem.exists(fullPathTo);
			}
			else
			{
				bFileToExtExist = FileOps.exists(fileToExt);
			}

			if(bFileToExtExist)
			{
				if(fileSystem != null)
				{
					fileSystem.delete(fullPathTo);
				}
				else
				{
					FileOps.delete(fileToExt);
				}
			}
		}

		// At most two attempts (retry < 2); the second only matters when the first failed, for
		// example after the sender was asked to stop sending the source.
		do
		{
			if(traceEnabled)
			{
				if(rpsSender == null)
				{
					eventSender.fireDebugEvent("rpsSenderConfig is null");
				}
				else
				{
					eventSender.fireDebugEvent("is sync = " + rpsSender.isSyncing() + ", rps enabled = " + rpsSender.isEnabled());
				}
			}

			if(rpsSender != null && rpsSender.isEnabled() && rpsSender.isSyncing())
			{
				// When the sender is replicating the source, a proxy copies instead of renaming;
				// on success that replication is cancelled and the destination, with its extension
				// file, is queued with priority.
				if(bReplicating)
				{
					if(rpsSender.isReplicating(fileFrom.getAbsolutePath()))
					{
						if(fileSystem != null)
						{
							bOkRename = fileSystem.copyFile(fileFrom.getPath(), fileTo.getPath(), false);
						}
						else
						{
							bOkRename = FileOps.rename(fileFrom, fileTo);
						}

						if(bOkRename)
						{
							rpsSender.cancelReplication(fileFrom.getAbsolutePath());
							rpsSender.addPriority(fileTo);
							if(isLchModified)
								rpsSender.addPriority(fileToExt);
						}
					}
					else
					{
						// Source behind the sender but not being sent: plain rename; with a proxy
						// the extension file follows only after a successful data rename, locally
						// it is renamed regardless. If the destination is not ahead of the sender,
						// the backup start time is reset.
						if(fileSystem != null)
						{
							bOkRename = fileSystem.rename(fileFrom.getPath(), fileTo.getPath());
							if(bOkRename)
							{
								if(isLchModified)
								{
									fileSystem.rename(fullPathFrom, fullPathTo);
								}
							}
						}
						else
						{
							bOkRename = FileOps.rename(fileFrom, fileTo);
							if(isLchModified)
							{
								FileOps.rename(fileFromExt, fileToExt);
							}
						}

						if(bOkRename)
						{
							if(!isPathAheadOfRps(fileTo.getAbsolutePath(), rpsSender))
							{
								entryTo.setBackupStartTime(System.currentTimeMillis());
							}
						}
					}
				}
				else
				{
					// Source not behind the sender: the queued size recorded for the source moves
					// to the destination key, the source path is deleted through the proxy, and a
					// destination ahead of the sender is queued with priority while any
					// replication of the source is cancelled.
					bReplicated = isPathAheadOfRps(fileTo.getAbsolutePath(), rpsSender);

					if(traceEnabled)
					{
						eventSender.fireDebugEvent("To replicated = " + bReplicated + ", replicating = " + rpsSender.getCurrentTarget());
					}

					long queuedSize = rpsSender.getQueuedSize(fileFrom.getAbsolutePath());

					if(fileSystem != null)
					{
						bOkRename = fileSystem.rename(fileFrom.getPath(), fileTo.getPath());

						if(bOkRename)
						{
							if(isLchModified)
								fileSystem.rename(fullPathFrom, fullPathTo);
						}
					}
					else
					{
						bOkRename = FileOps.rename(fileFrom, fileTo);
						if(isLchModified)
							FileOps.rename(fileFromExt, fileToExt);
					}

					if(traceEnabled)
					{
						eventSender.fireDebugEvent("bRename OK = " + bOkRename);
					}

					if(bOkRename)
					{
						// A queued size of -1 means nothing is recorded for the source, so nothing
						// is transferred.
						if(queuedSize > -1)
						{
							rpsSender.clearQueuedSize(fileFrom.getAbsolutePath());
							rpsSender.setQueuedSize(fileTo.getAbsolutePath(), queuedSize);
						}

						// Delete source file

						if(fileSystem != null)
						{
							fileSystem.delete(fileFrom.getPath());
							if(isLchModified)
							{
								fileSystem.delete(fullPathFrom);
							}
						}

						if(bReplicated)
						{

							if(traceEnabled)
							{
								eventSender.fireDebugEvent("Adding " + fileTo.getAbsolutePath() + " to priority path");
							}

							rpsSender.addPriority(fileTo);
							if(isLchModified)
								rpsSender.addPriority(fileToExt);

							if(rpsSender.isReplicating(fileFrom.getAbsolutePath()))
							{
								rpsSender.cancelReplication(fileFrom.getAbsolutePath());
							}
						}
					}
				}
			}
			else
			{
				// Without active syncing the move is a plain rename of data and extension file.
				if(fileSystem != null)
				{
					bOkRename = fileSystem.rename(fileFrom.getPath(), fileTo.getPath());

					if(bOkRename)
					{
						if(isLchModified)
							fileSystem.rename(fullPathFrom, fullPathTo);
					}
				}
				else
				{
					bOkRename = FileOps.rename(fileFrom, fileTo);
					if(isLchModified)
						FileOps.rename(fileFromExt, fileToExt);
				}
			}

			// After a failed attempt the state of destination parent, destination and source is
			// checked for debug output; if the destination exists and the sender is sending the
			// source, the sender is asked to stop and bStopped is set for the second attempt.
			if(!bOkRename)
			{
				boolean bToParentExist = false;

				if(fileSystem != null)
				{
					bToParentExist = fileSystem.exists(fileToParent.getPath());
				}
				else
				{
					bToParentExist = FileOps.exists(fileToParent);
				}

				if(!bToParentExist && debugEnabled)
				{
					eventSender.fireDebugEvent("BackupSet ID = " + backupSetId + ". [BackupFileSystem.move] Parent directory '" + fileToParent.getPath() + "'" + " does not exist.");
				}

				boolean bPurge = false;
				boolean bDestExist = false;

				if(fileSystem != null)
				{
					bDestExist = fileSystem.exists(fileTo.getPath());
				}
				else
				{
					bDestExist = FileOps.exists(fileTo);
				}

				if(bPurge && debugEnabled)
				{
					eventSender.fireDebugEvent("[BackupFileSystem.move] Destination file '" + fileTo.getPath() + "' exists already.");
				}

				boolean bFileFromExist = false;

				if(fileSystem != null)
				{
					bFileFromExist = fileSystem.exists(fileFrom.getPath());
				}
				else
				{
					bFileFromExist = FileOps.exists(fileFrom);
				}

				if(!bFileFromExist && debugEnabled)
				{
					eventSender.fireDebugEvent("[BackupFileSystem.move] Source file '" + fileFrom.getPath() + "does not exist.");
				}

				if(bDestExist && !bPurge)
				{
					if((rpsSender != null) && (rpsSender.isEnabled()))
					{
						String sBeingReplicated = rpsSender.getReplicatingFile();

						if(debugEnabled)
						{
							eventSender.fireDebugEvent("[BackupFileSystem.move] RPS is replicating file" + sBeingReplicated);
						}

						if(sBeingReplicated.equals(fileFrom.getPath()))
						{
							// Stop replication
							if(debugEnabled)
							{
								eventSender.fireDebugEvent("[BackupFileSystem.move] File '" + fileTo.getPath() + "' is being replicated by RPS. Asking RPS to stop sending file...");
							}

							if(rpsConfig != null)
							{
								rpsConfig.stopSending(rpsSender);
							}

							bStopped = true;
						}
					}
				}
			}

			retry++;
		}
		while(!bOkRename && retry < 2);

		// If the move succeeded after replication was stopped, the destination is queued so the
		// sender picks up the moved file.
		if(bOkRename && bStopped)
		{
			// Resume replication

			if(debugEnabled)
			{
				eventSender.fireDebugEvent("[BackupFileSystem.move] File '" + fileTo.getPath() + "' is moved. " + "Asking RPS to send new file...");
			}

			if(rpsSender != null)
			{
				rpsSender.addPriority(fileTo);
			}
		}

		if(!bOkRename)
		{
			if(debugEnabled)
			{
				eventSender.fireDebugEvent("[BackupFileSystem.move] Still unable to move file '" + fileTo.getPath() + "'." + " The file maybe used by another process.");
			}
		}

		// Restore lastModified property
		if(fileSystem != null)
		{
			fileSystem.setLastModified(fileTo.getPath(), lastModified);
		}
		else
		{
			FileOps.setLastModified(fileTo, lastModified);
		}

		// On final failure the destination's index entry added above is removed before the
		// IOException, leaving the source entry in place.
		if(!bOkRename)
		{
			removeBackupFileFromIndex(sToJob, entryTo);
			String sMessage = "[BackupFileSystem.move]" + " Cannot move backup file:" + " Job=''{0}''" + " Path=''{1}''" + " -> Job=''{2}''" + " Path=''{3}''";
			throw new IOException(MessageFormat.format(sMessage, sFromJob, fileFrom.getPath(), sToJob, fileTo.getPath()));
		}

		// Move backup file successfully
		entryTo.setLastBFSFileCheck(System.currentTimeMillis());

		writeBackupHeader(entryTo, rpsSender, fileSystem);

		persistBackupFile(entryTo);

		//Remove backup file from index
		removeBackupFileFromIndex(sFromJob, entryFrom);

		// The source always goes to the secondary list; the destination goes to the primary list
		// only if it was not indexed before the move.
		if(!bFileToExist)
			toBeRemoved.addToPrimaryList(entryTo);

		toBeRemoved.addToSecondaryList(entryFrom);
	}

	public BackupFileIterator2 listBackupFiles(String sBackupJob, String sPath)
	{
		// Lists sPath in sBackupJob with a default FileSelectionFilter.
		FileSelectionFilter fsf = new FileSelectionFilter();
		return listFiles(sBackupJob, sPath, fsf);
	}

	/**
	 * Lists the backup files of a job, restricted to sFullBackupJob when it is given.
	 *
	 * @param sJob
	 *            the job id contains the files
	 * @param sPath
	 *            the path to list when sFullBackupJob is not given
	 * @param preFilter
	 *            the file selection filter
	 * @param sFullBackupJob
	 *            the full backup job to list, may be empty
	 * @return iterator over the backup files
	 */
	public BackupFileIterator2 listBackupFilesInJob(String sJob, String sPath, FileSelectionFilter preFilter, String sFullBackupJob)
	{
		BackupFileIterator2 iFileList = null;

		// A non-empty sFullBackupJob selects the full-backup listing and sPath is then not used.
		if(sFullBackupJob != null && sFullBackupJob.length() > 0)
		{
			iFileList = listFilesWithOptions(sJob, sFullBackupJob, false, preFilter, false, true);
		}
		else
		{
			iFileList = listFiles(sJob, sPath, preFilter);
		}

		return iFileList;
	}

	public BackupFileList listBackupFilesForPath(String sBackupJob, String sPath, String sType)
	{
		return listIndexedBackupFiles(sBackupJob, sPath, sType);
	}

	public BackupFileList listIndexedBackupFiles(String sBackupJob, String sPath, String sType)
	{
		return listBackupFilesSorted(sBackupJob, sPath, sType, true);
	}

	public BackupFileList listBackupFilesSorted(String sBackupJob, String sPath, String sType, boolean isSort)
	{
		// strictComparator is used when sorting is requested, looseComparator otherwise; the list
		// orders its entries by that comparator.
		BackupFileComparator currentComparator = FileEntry.strictComparator;
		if(!isSort)
		{
			currentComparator = FileEntry.looseComparator;
		}
		BackupFileList bfsList = new BackupFileList(currentComparator);

		// Type "T" asks listFilesInternal for directories; any other type passes the opposite
		// flags.
		boolean isDir = "T".equals(sType);
		boolean makeDir = !isDir;

		BackupFileIterator2 si = listFilesInternal(sBackupJob, sPath, false, null, isDir, makeDir, true, !"T".equals(sType));

		while(si.hasNext())
		{
			FileEntry fe = (FileEntry)si.next();
			// Only indexed entries whose full path equals sPath are kept, so the result holds
			// every version of one path, not the directory's contents.
			if(fe.getFullPath().equals(sPath))
			{
				if(!fe.isInIndex())
					continue;
				// The home path is set before getFile() is called, in the same order as in
				// findBackupFile.
				fe.setBSetPath(getHome().getPath());
				fe.getFile();
				bfsList.add(fe);
			}
		}
		return bfsList; // sorted list
	}

	/**
	 * Retrieve a completed backup file of the given job.
	 *
	 * @throws BfsException
	 */
	public FileEntry getBackupFile(String sBackupJob, String sPath, String sType, String sFullBackupJob) throws BfsException
	{
		// A null job is rejected up front; the lookup then requires a completed entry and does not
		// fall back to link files.
		if(sBackupJob == null)
		{
			throw new BfsException("[BfsManager.getBacukpFile] Backup Job is null");
		}

		return getBackupFileOrFail(sBackupJob, sPath, sType, sFullBackupJob, false, false);
	}

	/**
	 * Find out if a file exists in the index
	 */
	public FileEntry findBackupFile(String sBackupJob, String sPath, String sType, String sFullBackupJob)
	{
		// A null path or type returns null rather than throwing.
		if(sPath == null || sType == null)
		{
			return null;
		}

		// The search key carries path, type and full-backup job; getFirstBackupFile returns the
		// first stored entry for that key in sBackupJob.
		FileEntry eKey = FileEntry.getPathMin(sPath, sType);
		eKey.setType(sType);
		eKey.setBackupJob(sFullBackupJob);

		FileEntry e = getFirstBackupFile(sBackupJob, eKey);
		// Entries flagged as not in the index are treated as absent.
		if(e == null || !e.isInIndex())
		{
			return null;
		}

		// The returned entry is bound to the home path and to the proxy, so later file calls on it
		// resolve in this backup set.
		e.setBSetPath(getHome().getPath());
		e.getFile();
		e.setLFS(fileSystem);

		return e;
	}

	public FileEntry getBackupFileOrFail(String sToBeBackupedBackupJob, String sPath, String sType, String sFullBackupJob, boolean isCDPUser, boolean ignoreRealFile)
			throws BfsIoException, BfsLockException
	{
		FileEntry fileEntry = findBackupFile(sToBeBackupedBackupJob, sPath, sType, sFullBackupJob);

		// When the found entry belongs to another full-backup job, the matching link entry is
		// tried: "LC" for checksum types "C" and "CD", "LD" for everything else, and it replaces
		// the entry only if it belongs to sFullBackupJob.
		if(!ignoreRealFile)
		{
			if(fileEntry != null && !fileEntry.getBackupJob().equals(sFullBackupJob))
			{
				if("C".equals(sType) || "CD".equals(sType))
				{
					// sType is overwritten here, so the error messages below name the link type.
					sType = "LC";
				}
				else
				{
					sType = "LD";
				}

				FileEntry linkfileEntry = findBackupFile(sToBeBackupedBackupJob, sPath, sType, sFullBackupJob);

				if(linkfileEntry != null && linkfileEntry.getBackupJob().equals(sFullBackupJob))
				{
					fileEntry = linkfileEntry;
				}
			}

			// In this mode a missing or incomplete entry ends here with BfsLockException, so the
			// fallback below only runs when ignoreRealFile is true.
			if(fileEntry == null || !fileEntry.isCompleted())
			{
				throw new BfsLockException("[BfsManager.GetBackupFile] File '" + sPath + "' in Job ='" + sToBeBackupedBackupJob + "'" + " sBackupByJob='" + sFullBackupJob
						+ "' Type='" + sType + "' does not exists!");
			}
		}

		if(fileEntry == null)
		{
			// For types "F", "D" and "I" the unsorted versions of the path are scanned; checksum
			// entries are skipped, and an entry of the asked type or a link file counts only when
			// it is in the asked job and, unless isCDPUser, belongs to sFullBackupJob.
			if("F".equals(sType) || "D".equals(sType) || "I".equals(sType))
			{
				BackupFileList listFiles = listBackupFilesSorted(sToBeBackupedBackupJob, sPath, "LD", false);

				for(FileEntry f : (Iterable<FileEntry>)listFiles)
				{
					if(f.isChecksumPairFile() || f.isLinkChecksumFile())
						continue;

					if(sType.equals(f.getType()))
					{
						if((!isCDPUser && !sFullBackupJob.equals(f.getBackupJob())) || !sToBeBackupedBackupJob.equals(f.getInBackupJob()))
						{
							continue;
						}
						else
						{
							fileEntry = f;
							break;
						}
					}
					else if(f.isLinkFile())
					{
						if((isCDPUser || sFullBackupJob.equals(f.getBackupJob())) && sToBeBackupedBackupJob.equals(f.getInBackupJob()))
						{
							// A link file resolves to its target, which can throw when the target
							// is missing or incomplete.
							fileEntry = getLinkTarget(f.getTarget());
							break;
						}
					}
				}
			}

			if(fileEntry == null)
			{
				throw new BfsLockException("[BfsManager.GetBackupFile] File '" + sPath + "' in Job ='" + sToBeBackupedBackupJob + "'" + " FullBackupJob='" + sFullBackupJob
						+ "' Type='" + sType + "' does not exists!");
			}
		}

		// Entries found through the fallback must also be completed.
		if(!fileEntry.isCompleted())
		{
			throw new BfsIoException("[BfsManager.GetBackupFile] File '" + sPath + "' in Job ='" + sToBeBackupedBackupJob + "'" + " FullBackupJob='" + sFullBackupJob
					+ "' Type='" + sType + "' does not complete!");
		}

		return fileEntry;
	}

	public BackupFileIterator2 listAllBackupFiles(String sBackupJob)
	{
		try
		{
			// The String cast selects the overload taking a path; a null path lists the whole job.
			return listBackupFiles(sBackupJob, (String)null);
		}
		catch(SearchException e)
		{
			// SearchException is printed and the method returns null, so callers must handle a
			// null iterator.
			e.printStackTrace();
		}
		return null;
	}

	public void persistBackupFile(FileEntry item) throws BfsCopyException, BfsDeleteException
	{
		// Writes the entry back under the job it is stored in, not under its backup job.
		updateBackupFile(item.getInBackupJob(), item);
	}

	public FileEntry findLatestBackupFile(String sJob, String sPath, final String sType)
	{
		FileEntry findLatestFile = null;

		BackupFileList listFiles = listIndexedBackupFiles(sJob, sPath, sType);

		// The list is sorted by strictComparator and the last matching entry wins, so "latest"
		// means last in that order; "T" matches directories, anything else matches "F", "I", "D"
		// and "LD" entries.
		for(FileEntry f : (Iterable<FileEntry>)listFiles)
		{
			if("T".equals(sType))
			{
				if(f.getType().equals("T"))
					findLatestFile = f;
			}
			else
			{
				if(f.getType().equals("F") || f.getType().equals("I") || f.getType().equals("D") || f.getType().equals("LD"))
					findLatestFile = f;
			}
		}

		return findLatestFile;
	}

	/**
	 * Find latest backup file by specifed path
	 *
	 * @param sJob
	 *            - Backup Job ID
	 * @param sPath
	 *            - Client Path
	 * @return FileEntry of the latest backup file
	 */
	public FileEntry findLatestBackupFileByPath(String sJob, String sPath)
	{
		String sFileType = null;
		FileEntry findLatestFile = null;
		String sParentPath = FileOps.getParentPath(sPath);
		// sPath goes in as the full-backup-job argument, so for a non-empty path the
		// listFilesWithOptions branch runs and sParentPath is not used.
		BackupFileIterator2 listFiles = listBackupFilesInJob(sJob, sParentPath, new FileSelectionFilter(), sPath);
		while(listFiles.hasNext())
		{
			FileEntry f = (FileEntry)listFiles.next();
			// Only entries of exactly sPath count, and the last directory or file of the listed
			// types seen is returned.
			if(!sPath.equals(f.getFullPath()))
				continue;

			sFileType = f.getType();

			if("T".equals(sFileType))
			{
				findLatestFile = f;
			}
			else if("F".equals(sFileType) || "I".equals(sFileType) || "D".equals(sFileType) || "LD".equals(sFileType))
			{
				findLatestFile = f;
			}
		}
		return findLatestFile;
	}

	/**
	 * Creates a directory entry in the index, creating missing parent directory entries first.
	 *
	 * @return the existing or newly created directory entry
	 */
	public FileEntry createDirectoryEntry(String sCurrentJob, String sClientPath, String sFullBackupJobId) throws IOException
	{
		// Blank deletion, filestat and folder info, with a throwaway purge list.
		return createDirectoryEntry(sCurrentJob, sClientPath, sFullBackupJobId, "", "", "");
	}

	public FileEntry createDirectoryEntry(String sCurrentJob, String sClientPath, String sFullBackupJobId, BackupFileList2 purgeList) throws IOException
	{
		return createDirectoryEntry(sCurrentJob, sClientPath, sFullBackupJobId, "", "", "", purgeList);
	}

	public FileEntry createDirectoryEntry(String sCurrentJob, String sClientPath, String sFullBackupJobId, String sToBeDeleted, String filestatText, String folderInfo)
			throws IOException
	{
		// The fresh list collects the created entries but is not returned to the caller.
		return createDirectoryEntry(sCurrentJob, sClientPath, sFullBackupJobId, sToBeDeleted, filestatText, folderInfo, new BackupFileList2());
	}

	/**
	 * synchronized so two threads cannot create the same directory entry twice; the recursive call
	 * for parents runs on the same thread and re-enters the lock.
	 */
	public synchronized FileEntry createDirectoryEntry(String sCurrentJob, String sClientPath, String sFullBackupJobId, String sToBeDeleted, String filestatText,
			String folderInfo, BackupFileList2 purgeList) throws IOException
	{
		if(sClientPath == null)
			return null;

		boolean completed = true;
		String compressor = "0";
		long directorySize = 1536L;

		// if file exists already, skip the following steps
		FileEntry currentDirEntry = findBackupFile(sCurrentJob, sClientPath, "T", "");
		if(currentDirEntry != null)
		{
			return currentDirEntry;
		}

		// creating parent dir
		String parentPath = FileEntry.getParent(sClientPath);
		if(parentPath != null)
		{
			FileEntry parentDirEntry = findBackupFile(sCurrentJob, parentPath, "T", "");
			if(parentDirEntry == null)
			{
				String uniqueBirthTime = "1970-01-01-00-00-00";
				createDirectoryEntry(sCurrentJob, parentPath, uniqueBirthTime, sToBeDeleted, filestatText, folderInfo, purgeList);
			}
		}

		FileEntry newDir = new FileEntry(fileSystem, "T", sFullBackupJobId, sClientPath, compressor, 0L, "", completed, "400", directorySize, 0L, sCurrentJob, -1, -1, "",
				"", "", "", "", "", "", sToBeDeleted, filestatText, folderInfo, "", System.currentTimeMillis(), 0L, -1L, false, -1L, "");
		newDir.setBackupStartTime(System.currentTimeMillis());

		try
		{
			addBackupFileDirect(sCurrentJob, newDir);

			// Created entries are recorded in the "Current" list or the other list depending on
			// the job; if the add fails with BfsInvalidException nothing is recorded but the
			// header is still written.
			if("Current".equals(sCurrentJob))
				purgeList.addToCurrentList(newDir);
			else
				purgeList.addToCurrentOther(newDir);
		}
		catch(BfsInvalidException e)
		{
		}

		writeBackupHeader(newDir, rpsSender, fileSystem);

		return newDir;
	}

	/**
	 * Remove the index entry of a backup file
	 */
	public FileEntry getBackupFileByPath(String sBackupJob, String sPath, String sType, String sFullBackupJob) throws BfsCopyException
	{
		if(sPath == null)
			return null;

		// Despite the name, this removes the index entry matching path, type and full-backup job,
		// returning the removed entry or null; the data file stays.
		FileEntry eKey = FileEntry.getPathMin(sPath, sType);
		eKey.setType(sType);
		eKey.setBackupJob(sFullBackupJob);

		//Remove backup file from index
		return removeBackupFileFromIndex(sBackupJob, eKey);
	}

	/**
	 * Delete the data of a backup file, but not including the index database entry.
	 */
	public boolean deleteBackupFileData(FileEntry entry, String sCalledBy)
	{
		File fData = entry.getFile();
		// The extension file is deleted too when it exists; the result is true only if every
		// attempted deletion worked.
		boolean bOk = deleteFile(fData.getPath(), sCalledBy);
		String fullPathOfExt = entry.getExtFile().getPath();
		boolean bFileExist = false;

		if(fileSystem != null)
		{
			bFileExist = fileSystem.exists(fullPathOfExt);
		}
		else
		{
			bFileExist = FileOps.exists(entry.getExtFile());
		}
		if(bFileExist)
		{
			bOk &= deleteFile(fullPathOfExt, sCalledBy);
		}

		return bOk;
	}

	/**
	 * Delete a specific file from backup target folder.
	 */
	public boolean deleteFile(String sPath, String sCalledBy)
	{
		if(debugEnabled)
		{
			String sThreadName = Thread.currentThread().getName();
			eventSender.fireDebugEvent(sThreadName + "[BFS.deleteFile]" + " CalledBy [" + sCalledBy + "]" + " Path='" + sPath + "'");
		}
		// A failed delete of an existing file that the sender is currently sending is retried once
		// after asking the config to stop sending; a missing file also returns false.
		boolean bDelete = false;
		File fHome = new File(sPath);
		if(fileSystem != null)
		{
			bDelete = fileSystem.delete(sPath);
		}
		else
		{
			bDelete = FileOps.delete(fHome);
		}

		if(!bDelete)
		{
			boolean bFileExist;
			if(fileSystem != null)
			{
				bFileExist = fileSystem.exists(sPath);
			}
			else
			{
				bFileExist = FileOps.exists(fHome);
			}

			if(!bFileExist && debugEnabled)
			{
				eventSender.fireDebugEvent("[BackupFileSystem.deleteFile]" + " File '" + sPath + "' does not exist.");
			}

			if(bFileExist)
			{
				boolean bFileDel = (rpsSender != null) && (rpsSender.isEnabled());

				if(bFileDel)
				{
					String sBeingReplicated = rpsSender.getReplicatingFile();

					if(sBeingReplicated.equals(sPath))
					{
						// Stop replication
						if(debugEnabled)
						{
							eventSender.fireDebugEvent("[BackupFileSystem.deleteFile]" + " File '" + sPath + "' is being replicated by RPS." + " Asking RPS to stop sending file...");
						}

						if(rpsConfig != null)
						{
							rpsConfig.stopSending(rpsSender);
						}

						if(fileSystem != null)
						{
							bDelete = fileSystem.delete(sPath); // Try delete again.
						}
						else
						{
							bDelete = FileOps.delete(fHome);
						}

						if(bDelete)
						{
							if(debugEnabled)
							{
								eventSender.fireDebugEvent("[BackupFileSystem.deleteFile]" + " File '" + sPath + "' is deleted.");
							}
						}
						else
						{
							if(debugEnabled)
							{
								eventSender.fireDebugEvent("[BackupFileSystem.deleteFile]" + " Still unable to delete file '" + sPath + "'. The file may be used by another process.");
							}
						}
					}
				}
			}
		}

		return bDelete;
	}

	public boolean deleteBackupFileByType(String sInBackupJob, String sPath, String sType, String sFullBackupJob, BackupFileList2 toBeRemoved, boolean isCDPUser)
			throws IOException
	{
		// Same as deleteBackupFileWithOptions with followLinks set.
		return deleteBackupFileWithOptions(sInBackupJob, sPath, sType, sFullBackupJob, toBeRemoved, isCDPUser, true);
	}

	public boolean deleteBackupFileWithOptions(String sInBackupJob, String sPath, String sType, String sFullBackupJob, BackupFileList2 toBeRemoved, boolean isCDPUser,
			boolean followLinks) throws IOException
	{
		FileEntry file = findBackupFile(sInBackupJob, sPath, sType, sFullBackupJob);

		// When the exact type is absent, "C" falls back to "CD", "CD" falls back to "C" only if it
		// belongs to sFullBackupJob, and "LD" falls back to "LC"; a null result makes
		// deleteBackupFileEntry return false.
		if(file == null)
		{
			if("C".equals(sType))
			{
				file = findBackupFile(sInBackupJob, sPath, "CD", sFullBackupJob);
			}
			else if("CD".equals(sType))
			{
				file = findBackupFile(sInBackupJob, sPath, "C", sFullBackupJob);
				if(file != null && !sFullBackupJob.equals(file.getBackupJob()))
				{
					file = null;
				}
			}
			else if("LD".equals(sType))
			{
				file = findBackupFile(sInBackupJob, sPath, "LC", sFullBackupJob);
			}
		}
		else
		{
			// Deleting a link file first deletes its "LC" companion for the same path, passing
			// isCDPUser as false.
			if(file.isLinkFile())
			{
				FileEntry linkfile = findBackupFile(sInBackupJob, sPath, "LC", sFullBackupJob);
				if(linkfile != null)
				{
					deleteBackupFileWithOptions(sInBackupJob, sPath, "LC", sFullBackupJob, toBeRemoved, false, followLinks);
				}
			}
		}

		return deleteBackupFileEntry(sInBackupJob, file, toBeRemoved, isCDPUser, followLinks);
	}

	public boolean deleteBackupFileEntry(final String sInBackupJob, final FileEntry file, BackupFileList2 toBeRemoved, boolean isCDPUser) throws IOException
	{
		// Follows links by default.
		return deleteBackupFileEntry(sInBackupJob, file, toBeRemoved, isCDPUser, true);
	}

	public boolean deleteBackupFileEntry(final String sInBackupJob, final FileEntry file, BackupFileList2 toBeRemoved, boolean isCDPUser, boolean followLinks)
			throws IOException
	{
		// Does not remove non-empty directories outright.
		return deleteBackupFileEntry(sInBackupJob, file, toBeRemoved, isCDPUser, followLinks, false);
	}

	public boolean deleteBackupFileEntry(final String sInBackupJob, final FileEntry file, BackupFileList2 toBeRemoved, boolean isCDPUser, boolean followLinks,
			boolean recursively) throws IOException
	{
		boolean bDelete = true;

		// Returns true when nothing needed deleting or every deletion worked, false for a null
		// entry or when a file or directory could not be removed.
		if(file == null)
			return false;

		String sFullPath = file.getFullPath();
		String sFullParent = FileEntry.getParent(sFullPath);

		if(file.isFile())
		{
			// A link file, when links are followed, is unregistered from its target: the reverse
			// link naming this file's job, full job, path and type is dropped from the target's
			// list, and the target is rewritten and stored.
			if(followLinks && (file.isLinkFile() || file.isLinkChecksumFile()))
			{
				if(debugEnabled)
				{
					eventSender.fireDebugEvent("[BackupFileSystem.deleteFile]" + " Trying to delete link file, in job='" + file.getInBackupJob() + "', by job='" + file.getBackupJob() + "', path='"
							+ file.getFullPath() + "', type='" + file.getType() + "', target='" + file.getTarget() + "'");
				}

				FileEntry linkfile = null;
				// A missing or incomplete target is only logged, so the link itself is still
				// deleted.
				try
				{
					linkfile = getLinkTarget(file.getTarget());
				}
				catch(BfsLockException e)
				{
					if(debugEnabled)
					{
						eventSender.fireDebugEvent("[BackupFileSystem.deleteFile]" + " Delete link file with invalid target.");
					}
				}
				catch(BfsIoException e)
				{
					if(debugEnabled)
					{
						eventSender.fireDebugEvent("[BackupFileSystem.deleteFile]" + " Delete link file with incomplete target.");
					}
				}

				if(linkfile != null)
				{
					if(debugEnabled)
					{
						eventSender.fireDebugEvent("[BackupFileSystem.deleteFile]" + " Found the target backup file, in job='" + linkfile.getInBackupJob() + "', by job='" + linkfile.getBackupJob()
								+ "', path='" + linkfile.getFullPath() + "', type='" + linkfile.getType() + "', reverse link='" + linkfile.getReverseLink() + "'");
					}

					String sLinks = linkfile.getReverseLink();
					if(!"".equals(sLinks))
					{
						boolean bFound = false;
						ArrayList links = ReverseLinks.parse(sLinks);
						ArrayList linksRest = new ArrayList(64);
						String sCurrentJob, sFullJob, sPath, sType;
						for(int i = 0; i < links.size(); i++)
						{
							BackupLink link = (BackupLink)links.get(i);
							sCurrentJob = link.sourceId;
							sFullJob = link.targetId;
							sPath = link.decodedPath;
							sType = link.suffix;
							if(file.getInBackupJob().equals(sCurrentJob) && file.getBackupJob().equals(sFullJob) && file.getFullPath().equals(sPath)
									&& file.getType().equals(sType))
							{
								bFound = true;
							}
							else
							{
								linksRest.add(link);
							}
						}

						if(bFound)
						{
							linkfile.setReverseLink(ReverseLinks.format(linksRest));
							writeBackupHeader(linkfile, rpsSender, fileSystem);
							persistBackupFile(linkfile);

							if(debugEnabled)
							{
								eventSender.fireDebugEvent("[BackupFileSystem.deleteFile]" + " Updated the reverse link of target backup file, in job='" + linkfile.getInBackupJob()
										+ "', by job='" + linkfile.getBackupJob() + "', path='" + linkfile.getFullPath() + "', type='" + linkfile.getType()
										+ "', reverse link='" + linkfile.getReverseLink() + "'");
							}
						}
					}
				}

				// The index entry is removed before the data, and the file goes to the secondary
				// list only if its data was deleted.
				removeBackupFileFromIndex(sInBackupJob, file);
				bDelete = deleteBackupFileData(file, "BFS.delete");

				if(bDelete)
				{
					if(toBeRemoved != null)
					{
						toBeRemoved.addToSecondaryList(file);
					}

					if(debugEnabled)
					{
						eventSender.fireDebugEvent("[BackupFileSystem.deleteFile]" + " Deleted the link file, in job='" + file.getInBackupJob() + "', by job='" + file.getBackupJob()
								+ "', path='" + file.getFullPath() + "', type='" + file.getType() + "', target='" + file.getTarget() + "'");
					}
				}
			}
			else
			{
				if(debugEnabled)
				{
					eventSender.fireDebugEvent("[BackupFileSystem.deleteFile]" + " Trying to delete the backup file, in job='" + file.getInBackupJob() + "', by job='" + file.getBackupJob()
							+ "', path='" + file.getFullPath() + "', type='" + file.getType() + "', reverse link='" + file.getReverseLink() + "'");
				}

				String sLinks = file.getReverseLink();
				// A data file still referenced by links hands its data to the first link that
				// resolves, so those links keep working after this file is deleted.
				if(!"".equals(sLinks) && followLinks)
				{
					FileEntry linkfile = null;
					BackupLink link;
					ArrayList links = ReverseLinks.parse(sLinks);

					for(int i = 0; i < links.size(); i++)
					{
						link = (BackupLink)links.get(i);
						try
						{
							linkfile = getTargetBackupFile(link);

							if(debugEnabled)
							{
								eventSender.fireDebugEvent("[BackupFileSystem.deleteFile]" + " Found the link file referring to the backup file, in job='" + linkfile.getInBackupJob()
										+ "', by job='" + linkfile.getBackupJob() + "', path='" + linkfile.getFullPath() + "', type='" + linkfile.getType() + "', target='"
										+ linkfile.getTarget() + "'");
							}

							// The chosen link is taken out of the list before the loop ends, so
							// the remaining entries are the links that must be re-pointed below.
							links.remove(i);
							break;
						}
						catch(BfsLockException e)
						{
						}
						catch(BfsIoException e)
						{
						}
					}

					if(linkfile != null)
					{
						// The new owner's index entry is removed first, since its type and file
						// name change; the data is then copied into its file in 64 KiB chunks.
						removeBackupFileFromIndex(linkfile.getInBackupJob(), linkfile); //Remove the link file from index
						File fRealData = file.getFile(); //Original backup data file
						File fLinkData = linkfile.getFile(); //Link file

						// copy data from real file to link file
						InputStream in = null;
						if(fileSystem != null)
						{
							in = fileSystem.openInputStream(fRealData.getPath());
						}
						else
						{
							in = new FileInputStream(fRealData);
						}
						in = new BufferedInputStream(in, 65536);
						try
						{
							OutputStream out = null;
							if(fileSystem != null)
							{
								out = fileSystem.openOutputStream(fLinkData.getPath(), false);
							}
							else
							{
								out = new FileOutputStream(fLinkData, false);
							}
							out = new BufferedOutputStream(out, 65536);
							try
							{
								byte[] b = new byte[65536];
								int iRead;
								while((iRead = in.read(b)) != -1)
								{
									out.write(b, 0, iRead);
								}
							}
							finally
							{
								if(out != null)
									out.close();
							}
						}
						finally
						{
							if(in != null)
								in.close();
						}

						//Update link file
						linkfile.setType(file.getType());

						String sOldFullPath = linkfile.getFile().getAbsolutePath();
						String sName = linkfile.getFile().getName();
						String sNewPath = "";

						if(linkfile.isFullBackupFile())
						{
							sName = sName.substring(0, sName.indexOf(".", 0));
							sNewPath = (linkfile.getBSetPath() + File.separator + linkfile.getHashedPath() + File.separator + sName);
							if(fileSystem != null)
							{
								fileSystem.rename(sOldFullPath, sNewPath);
							}
							else
							{
								FileOps.rename(linkfile.getFile(), new File(sNewPath));
							}
						}
						else if(linkfile.isDeltaFile())
						{
							sName = StringUtil.replace(sName, ".lda", ".del");
							sNewPath = (linkfile.getBSetPath() + File.separator + linkfile.getHashedPath() + File.separator + sName);
							if(fileSystem != null)
							{
								fileSystem.rename(sOldFullPath, sNewPath);
							}
							else
							{
								FileOps.rename(linkfile.getFile(), new File(sNewPath));
							}
						}
						else if(linkfile.isChecksumPairFile() || linkfile.isDeltaChecksumFile())
						{
							sName = StringUtil.replace(sName, ".lch", ".chk");
							sNewPath = (linkfile.getBSetPath() + File.separator + linkfile.getHashedPath() + File.separator + sName);
							if(fileSystem != null)
							{
								fileSystem.rename(sOldFullPath, sNewPath);
							}
							else
							{
								FileOps.rename(linkfile.getFile(), new File(sNewPath));
							}
						}

						// The new owner keeps the remaining reverse links and no longer has a
						// target.
						linkfile.setFile(new File(sNewPath));
						linkfile.setReverseLink(ReverseLinks.format(links));
						linkfile.setTarget("");

						writeBackupHeader(linkfile, rpsSender, fileSystem);
						try
						{
							// Re-added with isDirectory true, which bypasses the "already in
							// index" rejection in addBackupFileInternal and reuses a same-path
							// name; BfsInvalidException is ignored.
							addBackupFileInternal(linkfile.getInBackupJob(), linkfile, true, false, false, true, true);
						}
						catch(BfsInvalidException e)
						{
						}

						if(debugEnabled)
						{
							eventSender.fireDebugEvent("[BackupFileSystem.deleteFile]" + " Moved the data of backup file to the link file (which becomes a data backup file now), in job='"
									+ linkfile.getInBackupJob() + "', by job='" + linkfile.getBackupJob() + "', path='" + linkfile.getFullPath() + "', type='"
									+ linkfile.getType() + "', reverse link='" + linkfile.getReverseLink() + "'");
						}

						//Update all other link files
						FileEntry reverseLink = null;
						// Each remaining link that resolves is pointed at the new owner, rewritten
						// and stored; links that fail to resolve are skipped.
						for(int i = 0; i < links.size(); i++)
						{
							link = (BackupLink)links.get(i);
							try
							{
								reverseLink = getTargetBackupFile(link);
							}
							catch(BfsLockException e)
							{
								continue;
							}
							catch(BfsIoException e)
							{
								continue;
							}
							reverseLink.setTarget(buildReverseLink(linkfile.getInBackupJob(), linkfile.getBackupJob(), linkfile.getFullPath(), linkfile.getType()));
							writeBackupHeader(reverseLink, rpsSender, fileSystem);
							persistBackupFile(reverseLink);

							if(debugEnabled)
							{
								eventSender.fireDebugEvent("[BackupFileSystem.deleteFile]" + " Updated the target of other link file, in job='" + linkfile.getInBackupJob() + "', by job='"
										+ linkfile.getBackupJob() + "', path='" + linkfile.getFullPath() + "', type='" + linkfile.getType() + "', target='"
										+ linkfile.getTarget() + "'");
							}
						}
					}
				}

				// The original file is then removed from the index and disk in the same way as a
				// link file.
				removeBackupFileFromIndex(sInBackupJob, file);
				bDelete = deleteBackupFileData(file, "BFS.delete");

				if(bDelete)
				{
					if(toBeRemoved != null)
					{
						toBeRemoved.addToSecondaryList(file);
					}

					if(debugEnabled)
					{
						eventSender.fireDebugEvent("[BackupFileSystem.deleteFile]" + " Deleted the backup file, in job='" + file.getInBackupJob() + "', by job='" + file.getBackupJob()
								+ "', path='" + file.getFullPath() + "', type='" + file.getType() + "', reverse link='" + file.getReverseLink() + "'");
					}
				}
			}

			return bDelete;
		}
		else
		{
			// Directories with indexed children are only deleted for CDP users, who delete every
			// child first; one failed child makes the result false but the directory is still
			// handled.
			if(!isEmptyDirectory(sInBackupJob, sFullPath))
			{
				// not supported to delete non-empty dir for non CDP
				if(!isCDPUser)
					return false;

				BackupFileIterator2 subFiles = listBackupFiles(sInBackupJob, sFullPath);
				while(subFiles.hasNext())
				{
					FileEntry subFile = (FileEntry)subFiles.next();
					bDelete &= deleteBackupFileEntry(sInBackupJob, subFile, toBeRemoved, isCDPUser);
				}
			}

			// With recursively set the directory is dropped from index and disk without looking
			// for another job.
			if(recursively)
			{
				//Remove the directory anyway
				removeBackupFileFromIndex(sInBackupJob, file);
				bDelete &= deleteBackupFileData(file, "BFS.delete");
			}
			else
			{
				String sMinBackupJob = "";
				boolean lastjob = false;

				// For "Current", the job listing is walked up to "Current", and the last name of
				// the form dddd-dd-dd-dd-dd-dd before it becomes the candidate; if that equals the
				// directory's backup job, this is treated as the last job.
				if("Current".equals(file.getInBackupJob()))
				{
					Iterator it = listBackupSetNames().iterator();
					String oldName;
					while(it.hasNext())
					{
						oldName = (String)it.next();

						if("Current".equals(oldName))
						{
							break;
						}

						if(!oldName.matches("\\d{4}(-\\d{2}){5}"))
							continue;

						sMinBackupJob = oldName;
					}

					if(sMinBackupJob.equals(file.getBackupJob()))
					{
						lastjob = true;
					}
				}
				else
				{
					// For other jobs the first timestamp-shaped name after sInBackupJob becomes
					// the candidate; reaching "Current" or the final listed name first marks the
					// last job, so the final name is never chosen.
					Iterator it = listBackupSetNames().iterator();
					String oldName;
					while(it.hasNext())
					{
						oldName = (String)it.next();
						if("Current".equals(oldName))
						{
							// last job
							lastjob = true;
							break;
						}

						if(!it.hasNext())
						{
							// last job
							lastjob = true;
							break;
						}

						if(!oldName.matches("\\d{4}(-\\d{2}){5}"))
							continue;

						if(oldName.compareTo(sInBackupJob) > 0)
						{
							sMinBackupJob = oldName;
							break;
						}
					}
				}

				// move the directory to the found job
				if(!sMinBackupJob.equals(file.getBackupJob()) && sMinBackupJob.length() != 0 && lastjob == false)
				{
					FileEntry toBeReplaced = null;
					toBeReplaced = findBackupFile(sMinBackupJob, file.getFullPath(), file.getType(), "");
					if(toBeReplaced != null)
					{
						// remove it, and remove data file
						removeBackupFileFromIndex(sMinBackupJob, toBeReplaced);
						bDelete &= deleteBackupFileData(toBeReplaced, "BFS.delete");

						// The replaced entry goes to the other list; the moved directory appears
						// in the secondary list under its old job and in the primary list under
						// the new one.
						toBeRemoved.addToOtherList(toBeReplaced);
					}

					this.moveBackupFile(sInBackupJob, file.getFullPath(), sMinBackupJob, file.getFullPath(), file.getType(), file.getBackupJob(), file.getBackupJob());

					toBeRemoved.addToSecondaryList(file);
					file.setInBackupJob(sMinBackupJob);
					toBeRemoved.addToPrimaryList(file);
				}
				else
				{
					//Remove the directory anyway
					removeBackupFileFromIndex(sInBackupJob, file);

					toBeRemoved.addToSecondaryList(file);

					bDelete &= deleteBackupFileData(file, "BFS.delete");
				}
			}
		}
		return bDelete;
	}

	public FileEntry removeBackupFileFromIndex(String sBackupJob, FileEntry e) throws BfsCopyException
	{
		if(e == null)
			return null;

		// The argument serves only as a lookup key; the stored entry is flagged as out of the
		// index, deleted from it and returned, or null when nothing matches.
		FileEntry genuine = getFirstBackupFile(sBackupJob, e);
		if(genuine == null)
		{
			return null;
		}

		genuine.setInIndex(false);
		deleteBackupFile(sBackupJob, genuine);

		return genuine;
	}

	public boolean isEmptyDirectory(String sBackupJob, String sFullPath)
	{
		// With true every indexed child counts, incomplete ones included.
		return refreshIndex(sBackupJob, sFullPath, true);
	}

	public boolean refreshIndex(String sCurrentJob, String sPath, boolean onlyCompleted)
	{
		// Only reads the index: returns false at the first indexed child whose parent equals
		// sPath, or whose parent is null when sPath is null (top level). With onlyCompleted false,
		// incomplete children are skipped, so for "/a" an incomplete "/a/x" alone still gives
		// true.
		BackupFileIterator2 iDirFiles = listFiles(sCurrentJob, sPath, (FileSelectionFilter)null);
		while(iDirFiles.hasNext())
		{
			FileEntry f = (FileEntry)iDirFiles.next();
			if(!f.isInIndex())
				continue;

			if(!onlyCompleted && !f.isCompleted())
				continue;

			String sParentPath = FileEntry.getParent(f.getFullPath());
			if(sPath == null && sParentPath == null)
				return false;
			if(sParentPath != null && sParentPath.equals(sPath))
				return false;
		}
		return true;
	}

	/**
	 * @return Collection
	 */
	public Collection listBackupSetNames()
	{
		// Names of the job folders directly under the backup set home.
		return listFileNames(fileSystem, getHome());
	}

	@Override
	public String toString()
	{
		return "[BackupSetSystem][" + userName + "(" + backupSetId + ")]";
	}

	public boolean addBackupFileChecked(String sFullBackupJob, FileEntry entry) throws BfsException
	{
		// Differs from addBackupFileDirect only by passing shortPath false, which makes an
		// overwritten old data file be deleted through java.io.File instead of the proxy.
		return addBackupFile(sFullBackupJob, entry, true, false, true, false);
	}

	public boolean addBackupFileDirect(String sFullBackupJob, FileEntry entry) throws BfsException
	{
		return addBackupFile(sFullBackupJob, entry, true, false, true, true);
	}

	public boolean addBackupFile(String sFullBackupJob, FileEntry entry, boolean lineUp, boolean isDefer, boolean rename, boolean shortPath) throws BfsException
	{
		// Not a directory add, so an existing same-path entry is subject to the override rule.
		return addBackupFileInternal(sFullBackupJob, entry, lineUp, isDefer, rename, shortPath, false);
	}

	/**
	 * Add backup file to the index and assign its data file location
	 *
	 * @return true if operation is success
	 */
	public boolean addBackupFileInternal(String fullBackupJob, FileEntry entry, boolean lineUp, boolean isDefer, boolean rename, boolean shortPath, boolean isDirectory)
			throws BfsException
	{
		try
		{
			// An entry without a full path is refused with false, not an exception.
			if(entry == null || entry.getFullPath() == null)
			{
				return false;
			}

			FileEntry oldEntry = null;

			// Delta-type and link-to-delta entries skip the existing-entry check, since one path
			// can hold several of them.
			if(entry.isDeltaFile() || entry.isDeltaChecksumFile() || entry.isLink2Delta() || entry.isLink2DeltaChecksum())
			{
				oldEntry = null;
			}
			else
			{
				oldEntry = getFirstBackupFile(fullBackupJob, entry);
			}

			// An indexed entry with the same key is replaced when lineUp holds and either the add
			// is not deferred or the new backup job sorts at or after the old one; otherwise
			// BfsException is thrown. The old index entry goes before its data file.
			if(!isDirectory && oldEntry != null && oldEntry.isInIndex())
			{
				//Entry already exists
				oldEntry.setBSetPath(getHome().getPath());
				int jobCompare = entry.getBackupJob().compareTo(oldEntry.getBackupJob());
				boolean override = (lineUp && ((!isDefer) || (jobCompare >= 0)));
				if(override)
				{
					deleteBackupFile(fullBackupJob, oldEntry); //Remove old entry first
					File fOldBackup = oldEntry.getFile();
					if(fileSystem != null && shortPath)
					{
						if(fileSystem.exists(fOldBackup.getAbsolutePath()))
						{
							fileSystem.delete(fOldBackup.getAbsolutePath());
						}
					}
					else
					{
						if(fOldBackup.exists())
						{
							fOldBackup.delete();
						}
					}
				}
				else
				{
					//Cancel adding current backup file
					String sMessage = "Backup file (" + entry.toString() + ") exists in index already";
					throw new BfsException(sMessage);
				}
			}

			String sFullName = entry.getFullPath();
			// The target location is home/job/<hashed parent folder>/<name from
			// getFileNameForType>.
			String sFileName = getFileNameForType(sFullName, entry.getType(), entry.getBackupJob());

			File fBackupFolder = getBackupFolder(getHome(), fullBackupJob, FileEntry.getParent(sFullName));

			File fNewBackup;

			if(rename)
			{
				// Probes the name, then name.1, name.2 and so on until one is free; a taken name
				// whose header belongs to another path moves on, so a checksum collision on
				// "305419896" ends at "305419896.1".
				int suffixCount = 0;
				while(true)
				{
					String backupJob = suffixCount == 0 ? sFileName : sFileName + "." + Integer.toString(suffixCount);
					fNewBackup = new File(fBackupFolder, backupJob);
					if(fileSystem != null)
					{
						if(!fileSystem.exists(fNewBackup.getPath()))
						{
							break;
						}
					}
					else
					{
						if(!fNewBackup.exists())
						{
							break;
						}
					}

					FileEntry e;
					try
					{
						// A taken name with an unreadable header is deleted, reported as an error
						// and reused.
						e = new FileEntry(fNewBackup, fileSystem);
					}
					catch(IOException e1)
					{
						if(fileSystem != null)
						{
							fileSystem.delete(fNewBackup.getPath());
						}
						else
						{
							fNewBackup.delete();
						}

						String sMessage = "[BackupFileSystem.addFile]" + " Header of file " + fNewBackup.getAbsoluteFile() + " is corrupted. It is now deleted.";
						Exception e2 = new Exception(sMessage, e1);
						eventSender.fireSystemErrorEvent(e2);

						break;
					}
					// A taken name holding the same client path is reused for directories, or
					// deleted and reused when the override rule holds; otherwise
					// BfsInvalidException stops the add.
					if(e.getFullPath().equals(entry.getFullPath()))
					{
						if(isDirectory)
						{
							break;
						}

						//Entry already exists
						int jobCompare = entry.getBackupJob().compareTo(e.getBackupJob());
						boolean overrideBackupFile = lineUp && ((isDefer == false) || (jobCompare >= 0));
						if(overrideBackupFile)
						{
							if(fileSystem != null)
							{
								fileSystem.delete(fNewBackup.getPath());
							}
							else
							{
								fNewBackup.delete();
							}
							break;
						}

						String sMessage = "[BackupFileSystem.addFile]" + " The same backup file, ServerPath=" + entry.getFile().getPath() + ", ClientPath="
								+ entry.getFullPath() + ", exists already. It should not be added again.";
						throw new BfsInvalidException(sMessage);
					}
					suffixCount++;
				}
			}
			else
			{
				// Without renaming, the entry keeps its current file name but is placed in the
				// computed folder.
				entry.setBSetPath(getHome().getPath());
				fNewBackup = new File(fBackupFolder, FileOps.getName(entry.getFile().getAbsolutePath()));
			}
			// The entry is marked indexed and given its location before being inserted.
			entry.setFile(fNewBackup);
			entry.setInIndex(true);

			insertBackupFile(fullBackupJob, entry);
		}
		catch(BytesException e)
		{
			String sMessage = setIndexCorrupted("[BackupFileSystem.addFile]");
			throw new BfsCopyException(sMessage, e);
		}

		return true;
	}

	//-- Link file utility methods

	public FileEntry getTargetBackupFile(BackupLink link) throws BfsLockException, BfsIoException
	{
		// The link fields give the job the file is stored in, its full-backup job, the client path
		// and the type; a missing target raises BfsLockException and an incomplete one
		// BfsIoException, which callers handle separately.
		String sBkJobFile = link.sourceId;
		String sBkJobTarget = link.targetId;
		String sPath = link.decodedPath;
		String sType = link.suffix;
		FileEntry target = findBackupFile(sBkJobFile, sPath, sType, sBkJobTarget);
		if(target == null)
		{
			throw new BfsLockException("[BackupFileSystem.getTargetBackupFile] File '" + sPath + "' in Job ='" + sBkJobFile + "'" + " FullBackupJob='" + sBkJobTarget
					+ "' Type='" + sType + "' does not exists!");
		}
		if(!target.isCompleted())
		{
			throw new BfsIoException("[BackupFileSystem.getTargetBackupFile] File '" + sPath + "' in Job ='" + sBkJobFile + "'" + " FullBackupJob='" + sBkJobTarget + "' Type='"
					+ sType + "' does not complete!");
		}

		return target;
	}

	/**
	 * Get the link target for the given link file based on the given link.
	 *
	 * @param link
	 * @return link target backup file
	 */
	public FileEntry getLinkTarget(String link) throws BfsLockException, BfsIoException
	{
		// Parses the link string and resolves it with getTargetBackupFile.
		return getTargetBackupFile(BackupLink.parseLink(link));
	}

	/**
	 * Generate reverse link pointing to the given link file
	 *
	 * @param sCurrentJob
	 * @param sFullJob
	 * @param sPathClient
	 * @param sOwnerType
	 * @return link pointing to the given link file
	 */
	public String buildReverseLink(String sCurrentJob, String sFullJob, String sPathClient, String sOwnerType)
	{
		return new BackupLink(sCurrentJob, sFullJob, sPathClient, sOwnerType).toLinkString();
	}

	/**
	 * Get login name of this backup set
	 *
	 * @return user login name
	 */
	@Override
	public String getBackupSetName()
	{
		// Returns the name derived from the backup set path.
		return userName;
	}

	public String getBackupSetName2()
	{
		return backupSetName;
	}

	/**
	 * Get backup set id
	 *
	 * @return backup set id
	 */
	public String getBackupSetId()
	{
		return backupSetId;
	}

	/**
	 * @param id
	 * @return File
	 */
	public File getBackupSetFile(String id)
	{
		// A job folder under the home, whether or not it exists.
		return new File(getHome(), id);
	}

	private static boolean isPathAheadOfRps(String path, RpsSender rpsSenderConfig)
	{
		// Compares parent paths and accepts early matches, see comparePathWithRps.
		return comparePathWithRps(path, true, rpsSenderConfig);
	}

	private static boolean isPathBehindRps(String path, RpsSender rpsSenderConfig)
	{
		// Compares full paths token by token, see comparePathWithRps.
		return comparePathWithRps(path, false, rpsSenderConfig);
	}

	private static boolean comparePathWithRps(String path, boolean bOrder, RpsSender rpsSenderConfig)
	{
		// Without a sender or with an empty current target nothing is ahead or behind, so the
		// result is false.
		if(rpsSenderConfig == null || "".equals(rpsSenderConfig.getCurrentTarget()))
		{
			return false;
		}
		else
		{
			// With bOrder the parents of both paths are compared, otherwise the paths themselves;
			// both are split on the separator char of path.
			String targetRpsPath = bOrder ? FileOps.getParentPath(rpsSenderConfig.getCurrentTarget()) : rpsSenderConfig.getCurrentTarget();
			String filePath = bOrder ? FileOps.getParentPath(path) : path;

			if(targetRpsPath == null || filePath == null)
			{
				return false;
			}
			else
			{
				String sDelimiter = new StringBuffer(1).append(FileOps.getSeparatorChar(path)).toString();

				String[] targetRpsTokens = StringUtil.split(targetRpsPath, sDelimiter);
				String[] filePathTokens = StringUtil.split(filePath, sDelimiter);

				int result;

				for(int j = 0; j < targetRpsTokens.length && j < filePathTokens.length; j++)
				{
					// Tokens are compared case-insensitively when AppConfig.ignoreCase or
					// AppConfig.windowsPaths is set.
					result = AppConfig.ignoreCase || AppConfig.windowsPaths ? targetRpsTokens[j].compareToIgnoreCase(filePathTokens[j]) : targetRpsTokens[j].compareTo(filePathTokens[j]);

					if(bOrder)
					{
						// In the ahead check, reaching the last token of either path with all
						// earlier tokens equal returns true before that token is compared, as does
						// a hashed "0x" folder or "root" after a job name past the fifth token.
						if(j == targetRpsTokens.length - 1 || j == filePathTokens.length - 1)
						{
							return true;
						}

						if(j > 4 && (targetRpsTokens[j].startsWith("0x") || targetRpsTokens[j].equals("root"))
								&& (targetRpsTokens[j - 1].matches("\\d{4}(-\\d{2}){5}") || targetRpsTokens[j - 1].equals("Current")))
						{
							return true;
						}
					}

					// The first differing token decides: target "a/c" against path "a/b" gives
					// true, target "a/a" against "a/b" gives false.
					if(result != 0)
					{
						return result > 0; // true only if targetRpsPath is greater than filePath
					}
				}

				// With equal prefixes, a target with at least as many tokens yields true; with
				// fewer tokens, false.
				if(bOrder && targetRpsTokens.length > filePathTokens.length)
					return true;

				return targetRpsTokens.length >= filePathTokens.length;
			}
		}
	}

	public static void writeBackupHeader(FileEntry entry, RpsSender rpsSenderConfig, FileSystemProxy lfs) throws IOException
	{
		writeBackupHeader(entry, null, rpsSenderConfig, lfs);
	}

	protected static void writeBackupHeader(FileEntry fileEntry, DataOutput dataOut, RpsSender rpsSenderConfig, FileSystemProxy lfs) throws IOException
	{
		// The header is written with logging only when isReplicationLogged holds; trace output
		// goes to standard output.
		boolean log = isReplicationLogged(fileEntry, rpsSenderConfig, lfs);
		if(log)
		{
			if(traceEnabled)
			{
				System.out.println(System.currentTimeMillis() + " Writing header of " + fileEntry.getFile().getPath() + ", log = true, replicating = "
						+ rpsSenderConfig.getCurrentTarget());
			}
			fileEntry.writeHeader(true, dataOut);
		}
		else
		{
			fileEntry.writeHeader(false, dataOut);
			if(traceEnabled && rpsSenderConfig != null)
			{
				System.out.println(System.currentTimeMillis() + " Writing header of " + fileEntry.getFile().getPath() + ", log = false, replicating = "
						+ rpsSenderConfig.getCurrentTarget());
			}
		}
	}

	private static boolean isReplicationLogged(FileEntry fileEntry, RpsSender rpsSenderConfig, FileSystemProxy lfs)
	{
		// True only with a sender that is enabled and a proxy that is ready; no sender, a disabled
		// one, no proxy or a proxy not ready gives false.
		if(rpsSenderConfig == null)
		{
			return false;
		}
		else if(!rpsSenderConfig.isEnabled())
		{
			return false;
		}
		else if(lfs == null)
		{
			return false;
		}
		else
		{
			if(lfs.isReady() == false)
			{
				return false;
			}
		}

		return true;
	}

	public static BackupFileIterator2 listFilesInPathRange(final BackupFileBdb bfsdb, String sFrom, String sPathClient, FileSelectionFilter fileSelectionFilter, String sBackupByJob)
			throws BfsCopyException
	{
		// A non-empty sBackupByJob narrows the iterator to the key range from getPathMin to
		// getPathMax built from that value with type "F" inside job sFrom; otherwise the whole job
		// is listed with the path.
		if(sBackupByJob != null && sBackupByJob.length() > 0)
		{
			return BackupSetIndex.openIterator(bfsdb, new BackupFileKey(sFrom, FileEntry.getPathMin(sBackupByJob, "F")),
					new BackupFileKey(sFrom, FileEntry.getPathMax(sBackupByJob, "F")), true, fileSelectionFilter);
		}
		else
		{
			return BackupSetIndex.listAllBackupFiles(bfsdb, sFrom, sPathClient, fileSelectionFilter);
		}
	}

	/** The time after which a file system nobody has touched counts as idle. */
	private static final long IDLE_TIME = 5 * 60 * 1000L;

	/**
	 * Set by setWriterThread and cleared by release; close does not clear it.
	 */
	private Thread writerThread = null;

	/**
	 * Starts at construction time, so a new instance counts as active for IDLE_TIME.
	 */
	private long lastAccessTime = System.currentTimeMillis();

	public String getUserName()
	{
		return userName;
	}

	public String getBackupSetID()
	{
		return backupSetId;
	}

	/**
	 * Records the thread that has exclusive write access.
	 */
	public void setWriterThread(Thread writer, String sCalledBy)
	{
		// Also accepts null to clear the writer, and counts as activity.
		if(logEnabled)
			eventSender.fireDebugEvent(sCalledBy + " Writer thread of " + getHome().getPath() + " is " + (writer == null ? "null" : writer.getName()));
		writerThread = writer;
		activate();
	}

	public Thread getWriterThread()
	{
		return writerThread;
	}

	/**
	 * Marks the file system as in use now.
	 */
	public void activate()
	{
		lastAccessTime = System.currentTimeMillis();
	}

	/**
	 * True when the file system was used within the idle time.
	 */
	public boolean isActive()
	{
		// Activated at time t, the set is active until t + 299999 ms and idle from t + 300000 ms.
		return System.currentTimeMillis() - lastAccessTime < IDLE_TIME;
	}

	/**
	 * Closes the index of the backup set.
	 */
	public void close() throws BfsDeleteException
	{
		// Closes only the index; the writer stays recorded until release is called.
		closeIndex();
	}

	/**
	 * Gives up the writer slot once the file system is closed.
	 */
	public void release()
	{
		writerThread = null;
	}
}
