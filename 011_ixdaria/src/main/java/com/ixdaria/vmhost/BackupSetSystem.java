/*
 * Keeps the backup files of one backup set. Entries live in an index inherited from
 * BackupSetIndex, and their data files lie under the files directory in a folder per job and per
 * hashed parent path, each file named from the CRC32 of the full path plus a type suffix. Lookups
 * query the index with a sample entry from BackupFile.getPathMin; additions pass through
 * addBackupFileCore and removals through removeFromIndex. Copy, move and delete keep index
 * entries, data and extended files, headers and link references in step. They use localFs when it
 * is set and FileOps otherwise, and coordinate with the replication sender held in
 * rpsSenderConfig.
 */
package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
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

import com.ixdaria.afc.event.EventListener;
import com.ixdaria.afc.event.EventSource;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.StringUtil;

import lombok.SneakyThrows;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.ListEntry;
import com.ixdaria.obc.Platform;

public class BackupSetSystem extends BackupSetIndex implements BackupSetInterface, ByteSerializable
{
	/**
	 * Used only to ask the replication sender to stop sending a file that blocks a move or a
	 * delete; may be null.
	 */
	protected ConfigBundle backupSetConfig = null;
	/**
	 * Replication sender state taken from the config's session context. It stays null without a
	 * config, in which case comparePathPriority and isReplicationLogged return false and moves
	 * fall back to plain renames.
	 */
	protected SessionContext rpsSenderConfig = null;
	/**
	 * Base name of the parent directory given to the constructor; getBackupSetName and toString
	 * return it.
	 */
	private String userName = null;
	private String backupSetId = null;
	private String backupSetName = null;
	private boolean cdpEnabled = false;
	
	/**
	 * Same as the full constructor, with no event listener.
	 */
	protected BackupSetSystem(String sParentDir, String sBackupSetId, String sBackupSetName, boolean cdpEnabled, ConfigBundle config, String sColDir, EventSource eventSource) throws BfsChecksumException, IndexOpenException
	{
		this(sParentDir, sBackupSetId, sBackupSetName, cdpEnabled, config, sColDir, eventSource, null);
	}

	protected BackupSetSystem(String sParentDir, String sBackupSetId, String sBackupSetName, boolean cdpEnabled, ConfigBundle config, String sColDir, EventSource eventSource, EventListener eventListener) throws BfsChecksumException, IndexOpenException
	{
		// The superclass gets the config's client context, or null when there is no config.
		super(sParentDir, sBackupSetId, config == null ? null : config.getClientContext(), sColDir, eventSource, eventListener);
		userName = FileOps.getBaseName(sParentDir);
		this.backupSetId = sBackupSetId;
		this.backupSetName = sBackupSetName;
		this.cdpEnabled = cdpEnabled;
		backupSetConfig = config; 
		// Without a config, rpsSenderConfig stays null, which turns off the replication branches
		// in move, delete and header writing.
		if (config != null)	{
			rpsSenderConfig = config.getSessionContext();
		}
	}
	
	/*
	 * Hashing the directory name.
	 * @param sPath full path of the directory 
	 * @return appropriate name 
	 */
	public static final String initIndex(String sPath)
	{
		// Builds a folder name from the CRC32 of the path: its four bytes, most significant first,
		// each written as 0x plus two lowercase hex digits, joined by separator. A CRC of
		// 0x0A1B2C3D gives 0x0a, 0x1b, 0x2c and 0x3d joined by separator. comparePathPriority
		// recognises these folders by their 0x prefix.
		StringBuffer sb = new StringBuffer(32);
		long lCRC = crc32(sPath);
		long b0 = (lCRC >> 24) & 0xFF;
		long b1 = (lCRC >> 16) & 0xFF;
		long b2 = (lCRC >>  8) & 0xFF;
		long b3 = (lCRC      ) & 0xFF;

		sb.append("0x");
		// Long.toHexString drops leading zeros, so every byte below 16 gets a padding zero;
		// without it, 10 would print as a instead of 0a.
		if (b0 < 16) {
			sb.append("0");
		}
		sb.append(Long.toHexString(b0));
		sb.append(separator);

		sb.append("0x");
		if (b1 < 16) {
			sb.append("0");
		}
		sb.append(Long.toHexString(b1));
		sb.append(separator);

		sb.append("0x");
		if (b2 < 16) {
			sb.append("0");
		}
		sb.append(Long.toHexString(b2));
		sb.append(separator);

		sb.append("0x");
		if (b3 < 16) {
			sb.append("0");
		}
		sb.append(Long.toHexString(b3));

		return sb.toString();
	}
	
	/*
	 * Hashing the path of Backup file.
	 */
	public static final String buildBackupFileName(String sPath, String sType, String sBackupByJob)
	{
		if ("D".equals(sType) || "I".equals(sType)) {
			return Long.toString(crc32(sPath)) + "." + sBackupByJob + ".del";
		} else if ("C".equals(sType) || "CD".equals(sType)) {
			return Long.toString(crc32(sPath)) + "." + sBackupByJob + ".chk";
		} else if ("LD".equals(sType)) {
			return Long.toString(crc32(sPath)) + "." + sBackupByJob + ".lda";
		} else if ("LC".equals(sType)) {
			return Long.toString(crc32(sPath)) + "." + sBackupByJob + ".lch";
		} else if ("FT".equals(sType)) {
			return Long.toString(crc32(sPath)) + ".tmp";
		} else {
			return Long.toString(crc32(sPath));
		}
	}
	
	public static File getHashedFile(File filesDir, String sJobName, String sPath) {
		// Folder of a parent path within a job: files dir, then job, then the hashed name of the
		// parent, or root for a null or empty parent. findBackupFile and addBackupFileCore both
		// pass the parent of the full path, so the entries of one directory share a folder.
		File jobDir = new File(filesDir, sJobName);
		if (sPath == null || "".equals(sPath)) {
			return new File(jobDir, "root");
		}
		return new File(jobDir, initIndex(sPath));
	}
	
	public static Collection listBackupFileNames(ClientContext client, File dir)
	{
		Collection collFileNames = new ArrayList();
		// With a client context, the names come from its listPaths on the directory path.
		// Otherwise they come from the local directory listing, and a null dir or a failed listing
		// leaves the list empty.
		if (client != null) {
			collFileNames = client.listPaths(dir.getPath());
		} else if (dir != null) {
			File[] files = dir.listFiles();
			if (files != null) {
				collFileNames = Arrays.asList(files);
			}
		}

		// The result is always a new ArrayList of names, never the listing itself.
		if (collFileNames.isEmpty()) {
			return new ArrayList(1);
		}

		ArrayList list = new ArrayList(collFileNames.size());
		for (Iterator it = collFileNames.iterator(); it.hasNext();) {
			Object obj = it.next();
			ListEntry clientEntry = null;
			File file = null;

			// Client listings yield ListEntry objects and local listings yield File objects;
			// anything else is skipped. Only valid entries and visible files contribute their
			// names, in listing order.
			if(obj instanceof ListEntry) {
				clientEntry = (ListEntry)obj;
			} else if(obj instanceof File) {
				file = (File)obj;
			}

			if (clientEntry != null) {
				if(clientEntry.isValid()) {
					list.add(clientEntry.getName());
				}
			} else {
				if(file != null && FileOps.isVisibleFile(file)) {
					list.add(file.getName());
				}
			}
		}
		return list;
	}
	
	/**
	* Preliminary check if the given file is obsolete
	*/
	public boolean isObsolete(BackupFile srcFile)
	{
		// Null and deleted entries are obsolete, and a directory is obsolete only when deleted. A
		// full file of type F becomes obsolete once any delta has been made from it.
		if(srcFile == null) {
			return true;	// does not exist.
		}

		if(srcFile.isDir()) {
			return srcFile.isDeleted();
		}

		if(srcFile.isDeleted()) {
			return true;
		}
		
		if (srcFile.getType().equals("F")) {
			if(srcFile.getNumOfDeltaMade() > 0) {
				return true;
			} else {
				return false;
			}
		}
		// For other types, the entries of the same job and exact full path are split into checksum
		// pair files and delta files. Each list is sorted with fileComparator, and its first
		// element serves as the reference.
		ArrayList chlFullList = new ArrayList(10);
		ArrayList chlDeltaList = new ArrayList(10);

		// There may be more than one full and delta backup file having the
		// same path.
		String srcJob = srcFile.getInBackupJob();
		String sPath = srcFile.getFullPath();

		BackupFileIterator iBackupFiles = listFiles(srcJob, FileOps.getParentPath(sPath));
		while(iBackupFiles.hasNext())
		{
			BackupFile curFile = (BackupFile)iBackupFiles.next();
			if (curFile.isDir()) {
				continue;
			}

			// listFiles returns the whole parent directory, so entries for other paths in it are
			// skipped here.
			if (!sPath.equals(curFile.getFullPath())) {
				continue;
			}
			if(curFile.isChecksumPairFile()) {
				chlFullList.add(curFile);
			}
			if(curFile.isDeltaFile()) {
				chlDeltaList.add(curFile);
			}
		}
		Collections.sort(chlFullList, fileComparator);
		Collections.sort(chlDeltaList, fileComparator);

		if (srcFile.isChecksumPairFile()) {
			if (chlFullList.size() < 1) {
				return true;
			}
			BackupFile bkcFile = (BackupFile)chlFullList.get(0);
			// A checksum pair file is kept when its backup job compares at or after the first
			// sorted one; with J2 against J1, compareTo is positive and the file is not obsolete.
			// Otherwise the delta test below still runs if it is also a delta file, and the method
			// falls through to true.
			if(srcFile.getBackupJob().compareTo(bkcFile.getBackupJob()) >= 0) {
				return false;
			}
		}

		// The same rule applies to delta files against the first sorted delta file; an empty delta
		// list makes the entry obsolete at once.
		if (srcFile.isDeltaFile()) {
			if (chlDeltaList.size() < 1) {
				return true;
			}
			BackupFile bkdFile = (BackupFile)chlDeltaList.get(0);
			if(srcFile.getBackupJob().compareTo(bkdFile.getBackupJob()) >= 0) {
				return false;
			}
		}
		return true;
	}
	/**
	* Copies a backup file.
	* Returns the new copied backup file object		
	*/
	@SneakyThrows
	public BackupFile copyBackupFile(
		String sFromJob, 
		String sFromPath, 
		String sToJob, 
		String sToPath, 
		String sFromBackupByJob, 
		String sToBackupByJob, 
		String sSubName, 
		FileLists archiveFiles)
	{
		// Copying onto itself returns null, except in the Current job, which is handled below as
		// an in-place copy.
		if(sFromJob.equalsIgnoreCase(sToJob) && sFromPath.equals(sToPath))
		{
			if (!"Current".equals(sToJob)) {
				return null;
			}
		}
	
		// sFromBackupByJob is passed in the type position of findBackupFile, and sToBackupByJob as
		// the backup-by job. A missing source raises an IOException, which @SneakyThrows lets
		// through undeclared.
		BackupFile srcFile = findBackupFile(sFromJob, sFromPath, sFromBackupByJob, sToBackupByJob);
		if(srcFile == null) {
			String sMsg = MessageFormat.format("[BackupFileSystem.copy] Source file Job=''{0}'' ClientPath=''{1}'' Path=''{2}'' BackupByJob=''{3}'' does not exist.", 
					new Object[] { sFromJob, sFromPath, sFromBackupByJob, sToBackupByJob });
			throw new IOException(sMsg);
		}
		
		// The source entry takes sSubName as its backup job before its data file is renamed, so
		// the new name and the header written below agree.
		srcFile.setBackupJob(sSubName);
		File lastFile = srcFile.getFile();
		// Data file names of lch and lda files contain the backup job name
		if (srcFile.isDeltaFile() || srcFile.isChecksumPairFile()) {
			// Replaces the text between the first and second dot of the data file name with
			// sSubName, so 123.J1.del becomes 123.S.del for sub name S. A name with fewer than two
			// dots, or with its first dot at position zero, is left as is.
			int nDelimIndex = - 1;
			String fName = lastFile.getName();
			int nFirstIndex = fName.indexOf('.', 0);
			if(nFirstIndex > 0) {
				nDelimIndex = fName.indexOf('.', nFirstIndex+1);
			}
			if(nFirstIndex > 0 && nDelimIndex > 0)
			{
				fName = fName.substring(0, nFirstIndex) + '.' + sSubName + fName.substring(nDelimIndex);
				
				File newFile = new File(lastFile.getParentFile(), fName);
				// The entry points at the new name only when the rename succeeds; on failure it
				// keeps the old data file.
				if (localFs != null ? localFs.rename(lastFile.getPath(), newFile.getPath()) : FileOps.rename(lastFile, newFile)) {
					srcFile.setFile(newFile);
				}
			}
			if (srcFile.isChecksumPairFile()) {
				writeBackupFileHeader(srcFile, rpsSenderConfig, localFs);
			}
		}

		// For the in-place copy in Current, the source is re-added to the index, which points it
		// at the data file name built from its new backup job. For any other copy, its index entry
		// is updated in its own job through saveBackupFileIndex.
		if (sToJob.equals(sFromJob) && "Current".equals(sToJob) && sFromPath.equals(sToPath)) {
			try {
				addBackupFile("Current", srcFile);
			} catch (BfsPathException ex) {
				// it is safe to continue. this exception is known
			}
		} else {
			saveBackupFileIndex(srcFile);
		}
		
		// Read after re-indexing, because addBackupFile may point the entry at a different data
		// file. A directory with no data file ends the copy here with null and no destination
		// entry.
		File fNextFile = srcFile.getFile();
		if (fNextFile == null && srcFile.isDir())
		{
			return null;
		}
		
		String sParent = BackupFile.getParent(sToPath);
		// The destination is a copy of the source entry with the target path and backup-by job; it
		// gets its data file when it is added to the destination job.
		BackupFile toFile = new BackupFile(srcFile);
		toFile.setFullPath(sToPath);
		toFile.setBackupJob(sToBackupByJob);

		File tarFile = null;
		// In the in-place copy, the destination entry is indexed in Current and the bytes are
		// written to lastFile, the source's data file name from before the rename.
		if (sToJob.equals(sFromJob) && "Current".equals(sToJob) && sFromPath.equals(sToPath)) {
			toFile.setInBackupJob("Current");
			toFile.setFile(lastFile);

			try {
				addBackupFile("Current", toFile);
			} catch (BfsPathException ex) {
				// it is safe to continue. this exception is known
			}
			
			getBackupFileEntry(sToJob, sParent, sSubName);
			tarFile = lastFile;
		} else {
			// Other copies index the destination in sToJob and make sure its parent directory
			// entry exists. They write to the data file that addBackupFile chose in that job's
			// hashed folder.
			toFile.setInBackupJob(sToJob);

			// update destination
			try {
				addBackupFile(sToJob, toFile);
			} catch (BfsPathException ex) {
				// it is safe to continue. this exception is known
			}
			
			// create parent directory entry if it does not exist
			getBackupFileEntry(sToJob, sParent, sSubName);
			
			tarFile = toFile.getFile();
		}
		// Creates the target folder if needed before any bytes are written.
		File tarDir = tarFile.getParentFile();
		
		boolean exist = false;
		if (localFs != null) {
			exist = localFs.exists(tarDir.getPath());
		} else {
			exist = FileOps.exists(tarDir);
		}
		if(!exist) {
			if (localFs != null) {
				localFs.mkdirs(tarDir.getPath());
			} else {
				FileOps.mkdirs(tarDir);
			}
		}
		
		exist = false;
		if(localFs != null) {
			exist = localFs.exists(fNextFile.getPath());
		} else {
			exist = FileOps.exists(fNextFile);
		}
		// When the source data file is gone, getBackupFileByPath removes the index entries of both
		// destination and source so the index matches the disk, and the copy fails.
		if(!exist) {
			getBackupFileByPath(sToJob, sToPath, sFromBackupByJob, sToBackupByJob);
			getBackupFileByPath(sFromJob, sFromPath, sFromBackupByJob, sToBackupByJob);
			String sMsg = MessageFormat.format("[BackupFileSystem.copy] Source file ''{0}'' (Path ''{1}'') does not exist. Index corrected.", new Object[]{ fNextFile.getAbsolutePath(), sFromPath });
			throw new IOException(sMsg);
		}
		
		// copy the actual file
		InputStream is = null;
		// Both streams use 64 KiB buffers and a 64 KiB chunk loop. The output is closed before the
		// header is written, and the outer finally closes the input in every case.
		if(localFs != null) {
			is = new BufferedInputStream(localFs.openInputStream(fNextFile.getPath()), 65536);
		} else {
			is = new BufferedInputStream(new FileInputStream(fNextFile), 65536);
		}
		
		try {
			int bytesRead = 0;
			byte[] buffer = null;
			OutputStream os = null;
			if(localFs != null) {
				os = new BufferedOutputStream(localFs.openOutputStream(tarFile.getPath(), false), 65536);
			} else {
				os = new BufferedOutputStream(new FileOutputStream(tarFile, false), 65536);
			}
			try {
				buffer = new byte[65536];
				while ((bytesRead = is.read(buffer)) != -1) {
					os.write(buffer, 0, bytesRead);
				}
			} finally {
				os.close();
			}
			
			writeBackupFileHeader(toFile, rpsSenderConfig, localFs);
			
		} catch (Throwable t) {
			// Any failure during the copy or the header write, errors included, is wrapped in an
			// IOException with the original cause, reported as a system error event and rethrown.
			String sMsg = MessageFormat.format("[BackupFileSystem.copy] Cannot copy backup file: Job={0} Path=''{1}'' -> Job={2} Path=''{3}''", new Object[] { sFromJob, sFromPath, sToJob, sToPath });
			IOException ex = new IOException(sMsg);
			ex.initCause(t);
			eventSource.fireSystemErrorEvent(ex);
			throw ex;
		} finally {
			is.close();
		}
		
		// When the path changes, the header is written again and the destination entry is saved to
		// the index of its own job; the in-place copy was already indexed above.
		if(!sFromPath.equals(sToPath)) {
			writeBackupFileHeader(toFile, rpsSenderConfig, localFs);
			saveBackupFileIndex(toFile);
		}
		
		// Only a successful copy gets here, and it reports the destination as a current file.
		archiveFiles.addCurrentFile(toFile);
		return toFile;
	}
	/**
	* Moves a backup file
	*/
	public void moveBackupFile(
		String sFromJob,
		String sFromPath,
		String sToJob,
		String sToPath,
		String sFromBackupByJob,
		String sToBackupByJob,
		String sSubName
	 ) throws IOException
	{
		// moveBackupFileQuietly swallows MoveNonEmptyFolderException. A BfsValidationException,
		// raised when the source data file is missing, makes this method drop the source index
		// entry instead. That error is recorded in a FileLists local to this call, and other
		// IOExceptions reach the caller.
		FileLists archiveFiles = new FileLists();
		try {
			moveBackupFileQuietly(sFromJob, sFromPath, sToJob, sToPath, sFromBackupByJob, sToBackupByJob, sSubName, archiveFiles);
		} catch (BfsValidationException ex) {
			// sFromBackupByJob goes in the type position and sToBackupByJob as the backup-by job,
			// matching the lookup in moveBackupFileCore.
			removeBackupFileIndex(sFromPath, sFromJob, sFromBackupByJob, sToBackupByJob);
			archiveFiles.addError(new BfsValidationException("Backup File index is removed."+ex));
		}
	}
	protected void removeBackupFileIndex(String sPath, String sJob, String sType, String sBackupByJob)
				throws BfsException
	{
		// Fails with BfsException when no entry matches, whereas removeFromIndex returns null
		// quietly.
		BackupFile srcFile = findBackupFile(sJob, sPath, sType, sBackupByJob);
		if (srcFile == null) {
			String sMsg = new StringBuilder()					
					.append("[BackupFileSystem.removeBackupFileIndex] Unable to find backup file for ")
					.append(" sFromJob='").append(sJob).append("'")
					.append(" sFromPath='").append(sPath).append("'")
					.append(" sFromType='").append(sType).append("'")
					.append(" sFromBackupByJob='").append(sBackupByJob).append("'")
					.toString();
			throw new BfsException(sMsg);
		}
		
		removeFromIndex(sJob, srcFile);
	}
	protected void moveBackupFileQuietly(
		String sFromJob,
		String sFromPath,
		String sToJob,
		String sToPath,
		String sFromBackupByJob,
		String sToBackupByJob,
		String sSubName,
		FileLists archiveFiles
	) throws IOException
	{
		try{
			// With both flags false, the core returns without moving a non-empty directory instead
			// of throwing MoveNonEmptyFolderException.
			boolean strict = false;
			boolean cdp = false;
			moveBackupFileCore(sFromJob, sFromPath, sToJob, sToPath, sFromBackupByJob, sToBackupByJob, sSubName, archiveFiles, cdp, strict);
		} catch(MoveNonEmptyFolderException ex) {
			// not a helpful exception. do nothing
		}
	}
	
	/**
	 * Move backup file from one to another.
	 * 
	 * @param sFromJob
	 * @param sFromPath
	 * @param sToJob
	 * @param sToPath
	 * @param sFromBackupByJob
	 * @param sToBackupByJob
	 * @param sSubName
	 * @param archiveFiles
	 * @param bCDP
	 * @param bNonEmpty
	 */
	protected void moveBackupFileCore(
			String sFromJob,
			String sFromPath,
			String sToJob,
			String sToPath,
			String sFromBackupByJob,
			String sToBackupByJob,
			String sSubName,
			FileLists archiveFiles,
			boolean bCDP,
			boolean bNonEmpty) throws IOException
	{
		// As in the copy, sFromBackupByJob acts as the entry type and sToBackupByJob as the
		// backup-by job; a missing entry raises BfsRestoreException.
		BackupFile srcFile = findBackupFile(sFromJob, sFromPath, sFromBackupByJob, sToBackupByJob);
		if(srcFile == null) {
			String sMsg = MessageFormat.format("[BackupFileSystem.move] File Job=''{0}'' ClientPath=''{1}'' Type=''{2}'' BackupByJob=''{3}'' does not exist.", 
					new Object[] { sFromJob, sFromPath, sFromBackupByJob, sToBackupByJob });
			throw new BfsRestoreException(sMsg);
		}
		
		File fNextFile = srcFile.getFile();
		boolean exist = false;
		if(localFs != null) {
			exist = localFs.exists(fNextFile.getPath());
		} else {
			exist = FileOps.exists(fNextFile);
		}
		// A source whose data file is missing fails with BfsValidationException, which
		// moveBackupFile turns into removal of the index entry. For a directory, its header is
		// rewritten first.
		if(!exist) {
			if(srcFile.isDir()) {
				writeBackupFileHeader(srcFile, rpsSenderConfig, localFs);
			}
			String sMsg = MessageFormat.format("[BackupFileSystem.move] Source file ''{0}'' (Path ''{1}'') does not exist.", new Object[] {fNextFile.getAbsolutePath(), sFromPath});
			throw new BfsValidationException(sMsg);
		}

		// refreshIndex returns false while the directory still has a completed child in the index.
		if(srcFile.isDir()) {
			// A non-empty directory is not moved; this is not an error.
			if (!refreshIndex(sFromJob, sFromPath, false)) {
				// Only a caller passing both bCDP and bNonEmpty gets an exception; otherwise the
				// move ends with nothing changed.
				if(bCDP && bNonEmpty) {
					throw new MoveNonEmptyFolderException();
				} else {
					String sMsg = MessageFormat.format("[BackupFileSystem.move] Moving non-empty directory Job=''{0}'' ClientPath ''{1}'' ServerPath=''{2}'' not allowed.", 
							new Object[] { sFromJob, sFromPath, srcFile.getFile().getPath() });
					return;
				}
			}
		}
		
		// Length of the source data taken before the move; it is applied to the destination at the
		// end.
		long copySize = -1;
		if(localFs != null) {
			copySize = localFs.length(fNextFile.getPath());
		} else {
			copySize = FileOps.length(fNextFile);
		}
		String sParent = BackupFile.getParent(sToPath);

		BackupFile toFile = new BackupFile(srcFile);
		boolean previouslyExists = false;
		// Whether the destination path already had an entry decides, at the end, whether the moved
		// entry is reported as a new current file.
		BackupFile exstFile = findBackupFile(sToJob, sToPath, sFromBackupByJob, sToBackupByJob);
		if (exstFile != null) {
			previouslyExists = true;
		}

		toFile.setFullPath(sToPath);
		toFile.setInBackupJob(sToJob);
		
		// Moved directories get a fresh backup start time; files keep the source's.
		if(toFile.isDir()) {
			toFile.setBackupStartTime(System.currentTimeMillis());
		}
		
		// Make parent
		if (sSubName == null) {
			getOrCreateFile(sToJob, sParent, srcFile.getBackupJob(), archiveFiles);
		} else {
			getOrCreateFile(sToJob, sParent, sSubName, archiveFiles);
		}
		
		// Wait until the source file is no longer being replicated
		boolean srcIsReplicating = false;
		int timeoutLoopCount = 0;
		// When the sender is replicating the source, polls once a second until its replicating
		// path changes. The info event fires only on the first pass, with timeoutLoopCount serving
		// as a flag. The loop ends only on a path change or an exception, and any exception simply
		// ends the wait.
		srcIsReplicating = isPathReplicated(fNextFile.getAbsolutePath(), rpsSenderConfig);
		if(srcIsReplicating) {
			try {
				while (rpsSenderConfig.getReplicatingPath().equals(fNextFile.getAbsolutePath())) {
					if(timeoutLoopCount == 0) {
						timeoutLoopCount = 1;
						eventSource.fireSystemInfoEvent(fNextFile.getAbsoluteFile() + " is being replicated. Waiting for replication of that file to complete...");
					}
					Thread.sleep(1000);
				}
			} catch (Exception ex) {
				// it is safe to continue
			}
		}		

		// isLogDelete stays true unless the sender is enabled and syncing and the source either is
		// not being replicated or is on a priority path. True selects addBackupFile; false selects
		// removeBackupFile, which keeps an existing entry's data file when localFs is set.
		boolean isLogDelete = true;
		if ((rpsSenderConfig != null) && rpsSenderConfig.isEnabled() && rpsSenderConfig.isSyncing()) {
			if (srcIsReplicating) {
				if (rpsSenderConfig.isPriorityPath(fNextFile.getAbsolutePath())) {
					isLogDelete = false;
				}
			} else {
				isLogDelete = false;
			}
		}
		try {
			if (isLogDelete) {
				addBackupFile(sToJob, toFile);
			} else {
				removeBackupFile(sToJob, toFile);
			}

		} catch (BfsPathException ex) {
			// it is safe to continue. this exception is known
		}
		
		// Delete a duplicated file already existing at the destination
		File toFile0 = toFile.getFile();
		File toFile0Parent = toFile0.getParentFile();
		if (localFs != null ? localFs.exists(toFile0.getPath()) : FileOps.exists(toFile0)) {
			if (debugRetention) {
				String sLocalFileInfo = "user = '" + getBackupSetName() 
										+ "' backup set = '" + getBackupSetName2()
										+ "', full path = '" + toFile.getFullPath()
										+ "', file type = '" + toFile.getType()
										+ "', run in backup job = '" + toFile.getInBackupJob()
										+ "', backup job = '" + toFile.getBackupJob()
										+ "', full backup job = '" + toFile.getFullBackupJob()
										+ "', CDP = '" + (bCDP ? "Y" : "N") + "'";
				eventSource.fireDebugEvent("Delete duplicated file in retention area = " + toFile0.getAbsolutePath() + ", " + sLocalFileInfo);
			}
			if (localFs != null) {
				localFs.delete(toFile0.getPath());
			} else {
				FileOps.delete(toFile0);
			}
		} else {
			boolean toFileParentExist = false;
			if(localFs != null) {
				toFileParentExist = localFs.exists(toFile0Parent.getPath());
			} else {
				toFileParentExist = FileOps.exists(toFile0Parent);
			}
			if (!toFileParentExist) {
				if(localFs != null) {
					localFs.mkdirs(toFile0Parent.getPath());
				} else {
					FileOps.mkdirs(toFile0Parent);
				}
			}
		}
		
		// move both file data and its extended data file
		boolean bSuccess = false;
		int iTry = 0;
		boolean bDeletedDstFile = false;
		if(debugReplication && rpsSenderConfig != null) {
			eventSource.fireDebugEvent("BackupSet ID = " + backupSetId + ". from = " + fNextFile.getAbsolutePath() + ", to = " + toFile0.getAbsolutePath() + ", replicating = " + rpsSenderConfig.getRootPath() + ", logDelete = " + isLogDelete + ", from file replicated = " + srcIsReplicating);
		}
		// delete the destination of the extended data file first
		boolean hasExt = false;
		// hasExt records whether the source has an extended data file; a stale extended file at
		// the destination is deleted before the rename.
		File srcFileExt = srcFile.getExtFile();
		File toFile0Ext = toFile.getExtFile();
		String srcFileExtPath = srcFileExt.getPath();
		String toFile0ExtPath = toFile0Ext.getPath();
		if (localFs != null ? localFs.exists(srcFileExtPath) : FileOps.exists(srcFileExt)) {
			hasExt = true;
			if (localFs != null ? localFs.exists(toFile0ExtPath) : FileOps.exists(toFile0Ext)) {
				if (localFs != null) {
					localFs.delete(toFile0ExtPath);
				} else {
					FileOps.delete(toFile0Ext);
				}
			}
		}
		// At most two attempts are made. Between them, the failure handling below may ask the
		// sender to stop sending the source.
		do 
		{
			if(debugReplication) {
				if (rpsSenderConfig == null) {
					eventSource.fireDebugEvent("rpsSenderConfig is null");
				} else {
					eventSource.fireDebugEvent("is sync = " + rpsSenderConfig.isSyncing() + ", rps enabled = " + rpsSenderConfig.isEnabled());
				}
			}
			if ((rpsSenderConfig != null) && rpsSenderConfig.isEnabled() && rpsSenderConfig.isSyncing()) {
				if (srcIsReplicating) {
					// Source being replicated and on a priority path: after a successful move, the
					// sender finishes the old path and queues the new data file, plus the extended
					// file when there is one, as priority files.
					if (rpsSenderConfig.isPriorityPath(fNextFile.getAbsolutePath())) {
						if(localFs != null) {
							bSuccess = localFs.move(fNextFile.getPath(), toFile0.getPath(), false);
						} else {
							bSuccess = FileOps.rename(fNextFile, toFile0);
						}
						if(bSuccess){
							rpsSenderConfig.finishReplicating(fNextFile.getAbsolutePath());
							rpsSenderConfig.addPriorityFile(toFile0);
							if(hasExt) {
								rpsSenderConfig.addPriorityFile(toFile0Ext);
							}
						}
					} else {
						// Source replicated but not on a priority path: plain renames, and a
						// destination outside the priority paths gets a new backup start time.
						if(localFs != null) {
							bSuccess = localFs.rename(fNextFile.getPath(), toFile0.getPath());
							if(bSuccess && hasExt) {
								localFs.rename(srcFileExtPath, toFile0ExtPath);
							}
						} else {
							bSuccess = FileOps.rename(fNextFile, toFile0);
							if(hasExt) {
								FileOps.rename(srcFileExt, toFile0Ext);
							}
						}
						if (bSuccess && !isPathPrioritized(toFile0.getAbsolutePath(), rpsSenderConfig)) {
							toFile.setBackupStartTime(System.currentTimeMillis());
						}
					}
				} else { // The source is not being replicated
					// Source not being replicated: the sender's replicated position for the old
					// path is read first and, if it is above -1, carried over to the new path
					// after a successful rename.
					boolean add2Priority = isPathPrioritized(toFile0.getAbsolutePath(), rpsSenderConfig);
					if(debugReplication) {
						eventSource.fireDebugEvent("To replicated = " + add2Priority + ", replicating = " + rpsSenderConfig.getRootPath());
					}
					long replicatedLength = rpsSenderConfig.getReplicatedPosition(fNextFile.getAbsolutePath());
					if(localFs != null) {
						bSuccess = localFs.rename(fNextFile.getPath(), toFile0.getPath());
						if(bSuccess && hasExt) {
							localFs.rename(srcFileExtPath, toFile0ExtPath);
						}
					} else {
						bSuccess = FileOps.rename(fNextFile, toFile0);
						if(hasExt) {
							FileOps.rename(srcFileExt, toFile0Ext);
						}
					}
					
					if(debugReplication) {
						eventSource.fireDebugEvent("bRename OK = " + bSuccess);
					}
					if (bSuccess) {
						if(replicatedLength > -1) {
							// Move the replicated position to the new file
							rpsSenderConfig.resetReplication(fNextFile.getAbsolutePath());
							rpsSenderConfig.setReplicatedPosition(toFile0.getAbsolutePath(), replicatedLength);
						}
						// With localFs, the old paths are also deleted after a successful rename.
						if(localFs != null) {
							localFs.delete(fNextFile.getPath());
							if(hasExt) {
								localFs.delete(srcFileExtPath);
							}
						}
						// A destination within the priority paths is queued together with its
						// extended file, and a source that was itself a priority path is finished.
						if(add2Priority) {
							if(debugReplication)
							{
								eventSource.fireDebugEvent("Adding " + toFile0.getAbsolutePath() + " to priority path");
							}
							rpsSenderConfig.addPriorityFile(toFile0);
							if(hasExt) {
								rpsSenderConfig.addPriorityFile(toFile0Ext);
							}
							if(rpsSenderConfig.isPriorityPath(fNextFile.getAbsolutePath())) {
								rpsSenderConfig.finishReplicating(fNextFile.getAbsolutePath());
							}
						}
					}
				}
			} else {
				// Without an enabled, syncing sender, the move is a plain rename of the data file
				// and then of the extended file.
				if(localFs != null) {
					bSuccess = localFs.rename(fNextFile.getPath(), toFile0.getPath());
					if(bSuccess && hasExt) {
						localFs.rename(srcFileExtPath, toFile0ExtPath);
					}
				} else {
					bSuccess = FileOps.rename(fNextFile, toFile0);
					if(hasExt) {
						FileOps.rename(srcFileExt, toFile0Ext);
					}
				}
			}
			// After a failed attempt, logs a missing destination folder or source when
			// debugFileOps is on. When the destination exists and the sender is replicating the
			// source path, it asks the sender to stop sending so the second attempt can succeed,
			// and records this in bDeletedDstFile.
			if (!bSuccess) {
				boolean toFile0ParentExists = false;
				if (localFs != null) {
					toFile0ParentExists = localFs.exists(toFile0Parent.getPath());
				} else {
					toFile0ParentExists = FileOps.exists(toFile0Parent);
				}
				if (!toFile0ParentExists && debugFileOps) {
					eventSource.fireDebugEvent(
						"BackupSet ID = " + backupSetId +
						". [BackupFileSystem.move] Parent directory '" +
						toFile0Parent.getPath() + "' does not exist.");
				}

				boolean dstExistsLogged = false;
				boolean toFile0Exists = false;
				if (localFs != null) {
					toFile0Exists = localFs.exists(toFile0.getPath());
				} else {
					toFile0Exists = FileOps.exists(toFile0);
				}
				if (dstExistsLogged && debugFileOps) {
					eventSource.fireDebugEvent(
						"[BackupFileSystem.move] Destination file '" +
						toFile0.getPath() + "' exists already.");
				}

				boolean fNextFileExists = false;
				if (localFs != null) {
					fNextFileExists = localFs.exists(fNextFile.getPath());
				} else {
					fNextFileExists = FileOps.exists(fNextFile);
				}
				if (!fNextFileExists && debugFileOps) {
					eventSource.fireDebugEvent(
						"[BackupFileSystem.move] Source file '" +
						fNextFile.getPath() +
						"does not exist.");
				}

				// The move may fail because the file is being replicated by RPS
				if (toFile0Exists && !dstExistsLogged
						&& rpsSenderConfig != null
						&& rpsSenderConfig.isEnabled()) {
					String replicatedFile= rpsSenderConfig.getReplicatingPath();

					if (debugFileOps) {
						eventSource.fireDebugEvent("[BackupFileSystem.move] RPS is replicating file" + replicatedFile);
					}
					if (replicatedFile.equals(fNextFile.getPath())) {
						if (debugFileOps) {
							eventSource.fireDebugEvent("[BackupFileSystem.move] File '" + toFile0.getPath() + "' is being replicated by RPS. Asking RPS to stop sending file...");
						}
						if(backupSetConfig != null) {
							backupSetConfig.stopSending(rpsSenderConfig);
						}
						bDeletedDstFile = true;
					}
				}
			}
			iTry++;
		} while(!bSuccess && iTry< 2);

		// A move that needed the sender stopped queues the destination as a priority file so the
		// sender starts on it again.
		if (bSuccess) {
			if (bDeletedDstFile) {
				if (debugFileOps) {
					eventSource.fireDebugEvent("[BackupFileSystem.move] File '" + toFile0.getPath() + "' is moved. Asking RPS to send new file...");
				}
				if(rpsSenderConfig != null) {
					rpsSenderConfig.addPriorityFile(toFile0);
				}
			}
		}

		if (!bSuccess && debugFileOps) {
			eventSource.fireDebugEvent(
				"[BackupFileSystem.move] Still unable to move file '" +
				toFile0.getPath() +
				"'. The file maybe used by another process.");
		}

		// Sets the destination length to the source length measured before the move. This runs
		// whether or not the move succeeded, and before the failure is thrown.
		if(localFs != null) {
			localFs.setLength(toFile0.getPath(), copySize);
		} else {
			FileOps.setLength(toFile0, copySize);
		}

		if (!bSuccess) {
			String sMsg = MessageFormat.format("[BackupFileSystem.move] Cannot move backup file: Job=''{0}'' Path=''{1}'' -> Job=''{2}'' Path=''{3}''", new Object[] { sFromJob, fNextFile.getPath(), sToJob, toFile0.getPath() });
			throw new IOException(sMsg);
		}
		
		// The destination's header and index are written before the source entry is removed from
		// its job's index.
		toFile.setLastBFSFileCheck(System.currentTimeMillis());
		writeBackupFileHeader(toFile, rpsSenderConfig, localFs);
		// Index is updated only after the data file is moved successfully.
		saveBackupFileIndex(toFile);
		removeFromIndex(sFromJob, srcFile);

		// The moved entry is reported as current only if the destination had no entry before; the
		// source is always added to the sorted list.
		if (!previouslyExists) {
			archiveFiles.addCurrentFile(toFile);
		}
		archiveFiles.addSortedFile(srcFile);
	}
	/**
	* Lists the backup files under the given parent path of a backup job.
	*/
	public BackupFileIterator listFiles(String sDayCode, String sParentPath)
	{
		// Lists with a default NameFilter.
		return listFiles(sDayCode, sParentPath, new NameFilter());
	}
	
	public BackupFileIterator listFilesByPath(String sDayCode, String sParentPath, NameFilter filter, String sPath)
	{
		// A non-empty sPath lists that exact path through listFilesWithOptions; otherwise the
		// whole parent is listed.
		if(sPath != null && sPath.length()> 0) {
			return listFilesWithOptions(sDayCode, sPath, false, filter, false, true);
		} else {
			return listFiles(sDayCode, sParentPath, filter);
		}
	}

	public BackupFileList getBackupFiles(String sBackupJob, String sFullPath, String sType)
	{
		// Same as findBackupFiles: the sorted list of exact matches.
		return findBackupFiles(sBackupJob, sFullPath, sType);
	}
	
	public BackupFileList findBackupFiles(String sBackupJob, String sFullPath, String sType)
	{
		return listBackupFiles(sBackupJob, sFullPath, sType, true);
	}
	
	public BackupFileList listBackupFiles(String sBackupJob, String sFullPath, String sType, boolean bSort)
	{
		// bSort selects the comparator mode; findBackupFiles passes true.
		BackupFileNameComparator comp = new BackupFileNameComparator(true);
		if(!bSort) {
			comp = new BackupFileNameComparator(false);
		}
		BackupFileList list = new BackupFileList(comp);
		boolean bAllJobs = false;
		boolean bAllowEmpty = true;
		// Type T is queried as a folder and every other type as a file. Only entries whose full
		// path equals sFullPath exactly and that are still in the index are kept, each with the
		// files dir set as its backup set path.
		boolean isFolder = "T".equals(sType);
		
		BackupFileIterator iBackupFiles = listFilesInternal(sBackupJob, sFullPath, bAllJobs, null, isFolder, !isFolder, bAllowEmpty, !"T".equals(sType));
		while(iBackupFiles.hasNext()) {
			// Accept only if the path is exactly the same.
			BackupFile bckFile = (BackupFile)iBackupFiles.next(); 

			if (bckFile.getFullPath().equals(sFullPath)) {
				if (bckFile.isInIndex()) {
					bckFile.setBSetPath(getFilesDir().getPath());
					bckFile.getFile();
					list.add(bckFile);
				}
			}
		}
		return list;
	}
	
	public BackupFile getBackupFile(String sBackupJob, String sFullPath, String sType, String sBackupByJob) throws BfsException
	{
		// A null job is rejected. Otherwise the lookup runs without the completeness-check search:
		// it finds the entry, falls back to a link entry of the requested backup-by job, and
		// throws if nothing complete is found.
		if (sBackupJob == null) {
			throw new BfsException("[BfsManager.getBacukpFile] Backup Job is null");
		}
		return getCompletedBackupFile(sBackupJob, sFullPath, sType, sBackupByJob, false, false);
	}

	public BackupFile findBackupFile(String sBackupJob, String sFullPath, String sType, String sBackupByJob)
	{
		// Returns null for a null path or type, or when the index has no matching entry still
		// marked as in the index.
		if (sFullPath == null || sType == null) {
			return null;
		}

		// The sample carries path, type and backup-by job, and getFirstBackupFile looks it up in
		// the job's index.
		BackupFile sample = BackupFile.getPathMin(sFullPath, sType);
		sample.setType(sType);
		sample.setBackupJob(sBackupByJob);
		BackupFile bf2RestIndex = getFirstBackupFile(sBackupJob, sample);
		// Example of a rebuilt data file: path /a/b.txt of type D, backup job J1, in job Current,
		// lies at files dir / Current / hashed name of its parent / <crc>.J1.del.
		if(bf2RestIndex != null && bf2RestIndex.isInIndex()) {
			bf2RestIndex.setBSetPath(getFilesDir().getPath());
			// An entry read back from the index may carry no data file: it lies in the hashed folder
			// of its parent path in the job it was backed up in.
			if (bf2RestIndex.getFile() == null)
				bf2RestIndex.setFile(new File(getHashedFile(getFilesDir(), bf2RestIndex.getInBackupJob(), BackupFile.getParent(sFullPath)),
					buildBackupFileName(sFullPath, sType, bf2RestIndex.getBackupJob())));
			bf2RestIndex.setLFS(localFs);
			return bf2RestIndex;
		} else {
			return null;
		}
	}	
	
	/*
	 * Returns the completed version of the file if "check
	 * for completeness" is necessary.
	 */
	public BackupFile getCompletedBackupFile(String sBackupJob, String sFullPath, String sType, String sBackupByJob, boolean bFileJobOnly, boolean bCheckCompleted) throws BfsDeltaException, BfsBackupJobException
	{
		// Without bCheckCompleted, an entry found under a different backup job is swapped for a
		// link entry of the requested job (LC for C and CD, LD otherwise). A missing or incomplete
		// result then throws BfsBackupJobException at once. sType keeps the link type from here
		// on.
		BackupFile file = findBackupFile(sBackupJob, sFullPath, sType, sBackupByJob);
		if(!bCheckCompleted) {
			// Look for a link file of the requested backup job instead
			if(file != null && !file.getBackupJob().equals(sBackupByJob)) {
				if("C".equals(sType) || "CD".equals(sType)) {
					sType = "LC";
				} else {
					sType = "LD";
				}
				BackupFile bkcFile = findBackupFile(sBackupJob, sFullPath, sType, sBackupByJob);
				if(bkcFile != null && bkcFile.getBackupJob().equals(sBackupByJob)) {
					file = bkcFile;
				}
			}
			if (file == null || !file.isCompleted()) {
				String sMsg = new StringBuilder().append("[BfsManager.GetBackupFile] File '").append(sFullPath).append("' in Job ='")
												.append(sBackupJob).append("'").append(" sBackupByJob='").append(sBackupByJob)
												.append("' Type='").append(sType).append("' does not exists!").toString();
				throw new BfsBackupJobException(sMsg);
			}
		}

		// Reached only with bCheckCompleted, since the other mode has already thrown. For types F,
		// D and I, the unsorted LD listing of the path is scanned, skipping checksum and link
		// checksum entries. An entry of the same type, or a link, in this job with the requested
		// backup-by job is taken, and a link is resolved to its target. bFileJobOnly accepts any
		// backup-by job.
		if (file == null) {
			if ("F".equals(sType) || "D".equals(sType) || "I".equals(sType)) {
				boolean isIgnoreJob = false;
				if(bFileJobOnly) {
					isIgnoreJob = true;
				} else {
					isIgnoreJob = false;
				}
				// Search the link files of the path
				BackupFileList linkFiles = listBackupFiles(sBackupJob, sFullPath, "LD", false);
				Iterator iLinkFile = linkFiles.iterator();
				BackupFile curFile = null;
				while(iLinkFile.hasNext()) {
					curFile = (BackupFile)iLinkFile.next();
					if(curFile.isChecksumPairFile() || curFile.isLinkChecksumFile()) {
						continue;
					}

					if (sType.equals(curFile.getType())) {
						if ((isIgnoreJob || sBackupByJob.equals(curFile.getBackupJob())) && sBackupJob.equals(curFile.getInBackupJob())) {
							file = curFile;
							break;
						}
						continue;
					} else if (curFile.isLinkFile()) {
						if ((isIgnoreJob || sBackupByJob.equals(curFile.getBackupJob())) && sBackupJob.equals(curFile.getInBackupJob())) {
							file = getBackupFileByRef(curFile.getTarget());
							break;
						}
						continue;
					}
				}
			}

			if (file == null) {
				String sMsg = new StringBuilder().append("[BfsManager.GetBackupFile] File '").append(sFullPath).append("' in Job ='")
												.append(sBackupJob).append("'").append(" FullBackupJob='").append(sBackupByJob)
												.append("' Type='").append(sType).append("' does not exists!").toString();
				throw new BfsBackupJobException(sMsg);
			}
		}
		
		// Whatever was found, directly or through a link, must be complete; otherwise
		// BfsDeltaException is thrown.
		if (!file.isCompleted()) {
			String sMsg = new StringBuilder().append("[BfsManager.GetBackupFile] File '").append(sFullPath).append("' in Job ='")
											.append(sBackupJob).append("'").append(" FullBackupJob='").append(sBackupByJob)
											.append("' Type='").append(sType).append("' does not complete!").toString();
			throw new BfsDeltaException(sMsg);
		}
		return(file);
	}
	
	/**
	 * Returns the files that are immediate children of the given job.
	 * @param jobID id of the job being queried
	 * @return Iterator object that iterates the files in this job, or null on error
	 */
  public BackupFileIterator listJobFiles(String jobID)
  {
  	try
	{
		// Lists with a null parent path. A BackupSetException is printed and turned into null, so
		// callers must check for a null iterator.
		return listFiles(jobID, (String) null);
	} catch (BackupSetException e)
	{
		e.printStackTrace();
		return null;
	}	
  }

  public void saveBackupFileIndex(BackupFile bf) throws BfsChecksumException, BfsLinkException
  {
	  // Updates the entry in the job named by its own in-backup job, so that field must be set
	  // before the call.
	  updateBackupFile(bf.getInBackupJob(), bf);
  }
  
  public BackupFile findLatestBackupFile(String sBackupJob, String sFullPath, String sType)
  {
	BackupFile latestBF = null;

	// Walks the sorted list and keeps the last match, so the latest is the last in comparator
	// order: for T, the last T entry; otherwise, the last F, I, D or LD entry.
	Iterator backupListIterator
		= findBackupFiles(sBackupJob, sFullPath, sType).iterator();
		
	while(backupListIterator.hasNext())
	{
		BackupFile curBackupFile = (BackupFile) backupListIterator.next();
		if("T".equals(sType))
		{
			if(curBackupFile.getType().equals("T"))
				latestBF = curBackupFile;
		}
		else
		{
			if(curBackupFile.getType().equals("F")
			|| curBackupFile.getType().equals("I")
			|| curBackupFile.getType().equals("D")
			|| curBackupFile.getType().equals("LD"))
			{
				latestBF = curBackupFile;
			}
		}
	}

	return latestBF;
  }
  
  public BackupFile findLatestFileAtPath(String sBackupJob, String sFullPath)
  {
    // find the latest F, I, D, LD or T type files at the sFullPath in sBackupJob.
    BackupFileIterator it = listFilesByPath(sBackupJob,
                                            FileOps.getParentPath(sFullPath),
                                            new NameFilter(),
                                            sFullPath);
    // The iteration order of listFilesByPath decides: the last T, F, I, D or LD entry with exactly
    // this path wins, whichever of those types it has.
    BackupFile candidate = null;
    while(it.hasNext())
    {
      BackupFile aFile = (BackupFile) it.next();
      if (!sFullPath.equals( aFile.getFullPath()))
      {
        continue;
      }
      String sType = aFile.getType();
      if("T".equals(sType))
      {
        candidate = aFile;
      }
      else if("F".equals(sType)
               || "I".equals(sType)
               || "D".equals(sType)
               || "LD".equals(sType))
      {
        candidate = aFile;
      }
    }
    return candidate;
  }
	
  /**
  * Returns the directory entry of the given path, creating it if necessary.
  */
  public BackupFile getBackupFileEntry(String sBackupJob, String sEntry, String sBackupSubJob ) throws IOException
  {
	// Delegates with empty client user, UID and GID and a FileLists that is then discarded.
	return getOrCreateFileWithOptions(sBackupJob, sEntry, sBackupSubJob, "", "", "");
  }
  
  /**
  * Returns the directory entry of the given path, creating it if necessary.
  */
	public BackupFile getOrCreateFile(String sBackupJob, String sEntry, String sBackupSubJob,
																		FileLists archivedFiles ) throws IOException
	{
			// Records created entries in the caller's archivedFiles.
			return createDirectoryEntry(sBackupJob, sEntry, sBackupSubJob, "", "", "", archivedFiles);
	}	
		
	public BackupFile getOrCreateFileWithOptions(
		String sBackupJob, 
		String sEntry, 
		String sBackupSubJob, 
		String sClientUserName, 
		String sClientUID, 
		String sClientGID) throws IOException
	{
			return createDirectoryEntry(sBackupJob, sEntry, sBackupSubJob, sClientUserName, sClientUID, sClientGID, new FileLists());
	}

	/**
	* Returns the directory entry of the given path, creating it and its missing parent entries.
	* @param sPath Should be posix style, with separator "/"
	*/
	public synchronized BackupFile createDirectoryEntry(
		String sBackupJob, String sPath, 
		String sBackupByJob,
		String sClientUserName, String sClientUID, String sClientGID,
		FileLists archivedFiles
	) throws IOException
	{
		// The method is synchronized, so concurrent calls on this object cannot both miss the same
		// entry and add it twice. A null path returns null.
		if(sPath == null)
		{
			return null;
		}
		boolean bDir = true;

		// An existing T entry for the path is returned unchanged.
		BackupFile bckFile = findBackupFile(sBackupJob, sPath, "T", "");
		if(bckFile != null)
		{
			return bckFile;
		}

		// Missing ancestors are created first, recursively, each with the fixed backup-by job
		// 1970-01-01-00-00-00 rather than sBackupByJob. The recursion stops at the first ancestor
		// that exists or when getParent returns null.
		String sParent = BackupFile.getParent(sPath);
		if(sParent != null && findBackupFile(sBackupJob, sParent, "T", "") == null)
		{
			createDirectoryEntry(sBackupJob, sParent, "1970-01-01-00-00-00", sClientUserName, sClientUID, sClientGID, archivedFiles);
		}

		BackupFile aDirEntry = new BackupFile(
			localFs,
			"T",
			sBackupByJob, 
			sPath, 
			"0", 
			0L, 
			"", 
			bDir, 
			"400", 
			1536L, 
			0L,
			sBackupJob, 
			-1,
			-1, 
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			sClientUserName, 
			sClientUID, 
			sClientGID, 
			"",
			System.currentTimeMillis(), 
			0L,	-1L, false,
			-1L,
			""
			);
		// New entries are reported to archivedFiles as current for the Current job and as previous
		// for any other job. A BfsPathException from the add skips that report, but the header is
		// still written.
		aDirEntry.setBackupStartTime(System.currentTimeMillis());
		
		try {
			addBackupFile(sBackupJob, aDirEntry);
			if("Current".equals(sBackupJob)) {
				archivedFiles.addToCurrent(aDirEntry);
			} else {
				archivedFiles.addToPrevious(aDirEntry);
			}
		} catch (BfsPathException ex) {
			// it is safe to continue. this exception is known
		}
		writeBackupFileHeader(aDirEntry, rpsSenderConfig, localFs);
		return aDirEntry;
	}

	/**
	* Removes the index entry of the backup file with the given path, type and backup-by job.
	* @return The removed entry, or null if not found
	*/
	public BackupFile getBackupFileByPath(
		String sBackupJob, 
		String sPath, 
		String sType, 
		String sBackupByJob) throws BfsChecksumException
	{
		if(sPath == null)
		{
			return null;
		}
	
		// The data file is left on disk; copyBackupFile uses this to drop index entries whose data
		// file is gone.
		BackupFile childSamp = BackupFile.getPathMin(sPath, sType);
		childSamp.setType(sType);
		childSamp.setBackupJob(sBackupByJob);
		return removeFromIndex(sBackupJob, childSamp);
	}

	/**
	 * @param bckFile, the file to be deleted actual data
	 * This function delete actual file data. 
	 */
	public boolean deleteBackupFileData(BackupFile bckFile, String sDebugID) {
		// Deletes the data file, then the extended file if it exists. The result is true only when
		// every attempted delete succeeded, and a missing extended file does not count as a
		// failure. The entry must have a data file.
		boolean isSuccess = deleteFile(bckFile.getFile().getPath(), sDebugID);
		File srcFileExt = bckFile.getExtFile();
		String srcFileExtPath = srcFileExt.getPath();
		if(localFs != null) {
			if(localFs.exists(srcFileExtPath)) {
				isSuccess &= deleteFile(srcFileExtPath, sDebugID);
			}
		} else {
			if(FileOps.exists(bckFile.getExtFile())) {
				isSuccess &= deleteFile(srcFileExtPath, sDebugID);
			}
		}
		return isSuccess;
	}

	public boolean deleteFile(String sPathName, String sDebugID) {
		if(debugFileOps) {
			String sCurrentThread = Thread.currentThread().getName();
			eventSource.fireDebugEvent(sCurrentThread + "[BFS.deleteFile]"
				+ " CalledBy [" + sDebugID + "]"
				+ " Path='" + sPathName + "'");
		}

		File fileDeleted = new File(sPathName);
		boolean success = false;
		if(localFs != null) {
			success = localFs.delete(sPathName);
		} else {
			success = FileOps.delete(fileDeleted);
		}
		// When the first delete fails on a file that still exists and the sender is replicating
		// exactly this path, the sender is asked to stop and the delete is tried once more. The
		// result of the last attempt is returned.
		if (!success) {
			boolean exists = false;
			if(localFs != null) {
				exists = localFs.exists(sPathName);
			} else {
				exists = FileOps.exists(fileDeleted);
			}
			if (!exists)
			{
				if(debugFileOps)
					eventSource.fireDebugEvent("[BackupFileSystem.deleteFile] File '" + sPathName + "' does not exist.");
			}
			
			// Check if the file in local storage is being replicated by
			// RPS.
			if (exists
				&& rpsSenderConfig != null
				&& rpsSenderConfig.isEnabled()) {
				String replicatedFile= rpsSenderConfig.getReplicatingPath();
				if (replicatedFile.equals(sPathName)) {
					if(debugFileOps)
					{
						eventSource.fireDebugEvent("[BackupFileSystem.deleteFile] File '" + sPathName + "' is being replicated by RPS. Asking RPS to stop sending file...");
					}
					if(backupSetConfig != null) {
						backupSetConfig.stopSending(rpsSenderConfig);
					}
    				if(localFs != null) {
    				    success = localFs.delete(sPathName);
    				} else {
    				    success = FileOps.delete(fileDeleted);
    				}
					if (success) {
						if(debugFileOps)
						{
							eventSource.fireDebugEvent("[BackupFileSystem.deleteFile] File '" + sPathName + "' is deleted.");
						}
					} else {
						if(debugFileOps) {
							eventSource.fireDebugEvent("[BackupFileSystem.deleteFile] Still unable to delete file '" + sPathName + "'. The file may be used by another process.");
						}
					}
				}
			}
		}
		return success;
	}
	
	public boolean deleteBackupFileForJob(
		String sBackupJob, 
		String sPathName, 
		String sBackupByJob, 
		String sBackupSubJob, 
		FileLists archivedFiles, 
		boolean isCDP) throws IOException
	{
		// sBackupByJob is passed in the type position and sBackupSubJob as the backup-by job, with
		// isDelete set.
		return deleteBackupFileOfType(sBackupJob, sPathName, sBackupByJob, sBackupSubJob, archivedFiles, isCDP, true);
	}
	/**
	* Deletes the backup file of the given type; falls back to the related
	* checksum or link checksum type if it is not found.
	*/
	public boolean deleteBackupFileOfType(
		String sBackupJob, 
		String sPathName, 
		String sType, 
		String sBackupByJob, 
		FileLists archivedFiles, 
		boolean isCDP, 
		boolean isDelete) throws IOException
	{
		// Fallbacks when the exact type is missing: C tries CD, CD tries C but only with the same
		// backup job, and LD tries LC. When the entry is a link file with an LC sibling, that
		// sibling is deleted first, as non-CDP.
		BackupFile bckFile = findBackupFile(sBackupJob, sPathName, sType, sBackupByJob);
		if (bckFile == null) {
			if ("C".equals(sType)) {
				bckFile = findBackupFile(sBackupJob, sPathName, "CD", sBackupByJob);
			} else if ("CD".equals(sType)) {
				bckFile = findBackupFile(sBackupJob, sPathName, "C", sBackupByJob);
				if(bckFile != null) {
					if(!sBackupByJob.equals(bckFile.getBackupJob())) {
						bckFile = null;
					}
				}
			} else if ("LD".equals(sType)) {
				bckFile = findBackupFile(sBackupJob, sPathName, "LC", sBackupByJob);
			}
		} else { // bckFile != null
			if (bckFile.isLinkFile() && findBackupFile(sBackupJob, sPathName, "LC", sBackupByJob) != null) {
				deleteBackupFileOfType(sBackupJob, sPathName, "LC", sBackupByJob, archivedFiles, false, isDelete);
			}
		}

		// An entry that is still missing makes the delete return false.
		return deleteBackupFileEntryChecked(sBackupJob, bckFile, archivedFiles, isCDP, isDelete);
	}
	
	public boolean deleteBackupFileEntry(String sBackupJob, BackupFile bckFile,
			FileLists archivedFiles, boolean isCDP) throws IOException 
	{
		return deleteBackupFileEntryChecked(sBackupJob, bckFile, archivedFiles, isCDP, true);
	}	
	
	public boolean deleteBackupFileEntryChecked(String sBackupJob, BackupFile bckFile,
			FileLists archivedFiles, boolean isCDP, boolean isDelete) throws IOException {	
		return deleteBackupFileEntryCore(sBackupJob, bckFile, archivedFiles, isCDP, isDelete, false);
	}
	
	public boolean deleteBackupFileEntryCore(String sBackupJob, BackupFile bckFile,
			FileLists archivedFiles, boolean isCDP, boolean isDelete, boolean removeOnly) throws IOException {
		boolean status = true;
		if(bckFile == null) {
			return false;
		}
		
		String sPathName = bckFile.getFullPath();
		BackupFile.getParent(sPathName);

		if(bckFile.isFile())
		{
			boolean isSuccess;
			// For link and link checksum entries, the link's reference is removed from its
			// target's reverse-link list, then the link's own entry and data are removed. A
			// missing or incomplete target only skips the first step.
			if(isDelete &&
					( bckFile.isLinkFile() || bckFile.isLinkChecksumFile() )
				) {
				if(debugFileOps)
				{
					eventSource.fireDebugEvent("[BackupFileSystem.deleteFile]"
							+ " Trying to delete link file, in job='" + bckFile.getInBackupJob() + "'"
							+ ", by job='" + bckFile.getBackupJob() + "'"
							+ ", path='" + bckFile.getFullPath() + "'"
							+ ", type='" + bckFile.getType() + "'"
							+ ", target='" + bckFile.getTarget() + "'");
				}
				/*
				 * Get the target and remove the reverse link to this link file.
				 * The link file is deleted even if the target is not found.
				 */
				BackupFile targetFile = null;
				try {
					targetFile = getBackupFileByRef(bckFile.getTarget());
				} catch (BfsBackupJobException ex) {
					if(debugFileOps)
					{
						eventSource.fireDebugEvent("[BackupFileSystem.deleteFile]"
								+ " Delete link file with invalid target.");
					}
				} catch (BfsDeltaException ex) {
					if(debugFileOps)
					{
						eventSource.fireDebugEvent("[BackupFileSystem.deleteFile]"
								+ " Delete link file with incomplete target.");
					}
				}
					
				if(targetFile != null) {
					if(debugFileOps)
					{
						eventSource.fireDebugEvent("[BackupFileSystem.deleteFile]"
								+ " Found the target backup file, in job='" + targetFile.getInBackupJob() + "'"
								+ ", by job='" + targetFile.getBackupJob() + "'"
								+ ", path='" + targetFile.getFullPath() + "'"
								+ ", type='" + targetFile.getType() + "'"
								+ ", reverse link='" + targetFile.getReverseLink() + "'");
					}
					String sRevLinks = targetFile.getReverseLink();
					if(!"".equals(sRevLinks)) {
						// Find and delete reverse link, if exists
						boolean bFound = false;
						ArrayList allRevBackupFileLinks = new ArrayList(64);
						ArrayList pBackupFileLinks = LinkReferenceList.parseLinks(sRevLinks);
						for(Iterator it = pBackupFileLinks.iterator(); it.hasNext();) {
							BackupFileLink pBfl = (BackupFileLink)it.next();
							String sJobName = pBfl.sourceJob;
							String sBackupByJob = pBfl.targetJob;
							String sRefPath = pBfl.path;
							String sType = pBfl.extra;
							// A reverse link matches when in-job, backup-by job, path and type all
							// equal the link entry's. The remaining links are reformatted, and the
							// target's header and index rewritten, only when one matched.
							if(bckFile.getInBackupJob().equals(sJobName)
								&& bckFile.getBackupJob().equals(sBackupByJob)
								&& bckFile.getFullPath().equals(sRefPath)
								&& bckFile.getType().equals(sType)
								) {
								bFound = true;
								continue;
							} else {
								allRevBackupFileLinks.add(pBfl);
							}
						}

						if(bFound) {
							sRevLinks = LinkReferenceList.formatLinks(allRevBackupFileLinks);
							targetFile.setReverseLink(sRevLinks);
							writeBackupFileHeader(targetFile, rpsSenderConfig, localFs);
							saveBackupFileIndex(targetFile);
							if(debugFileOps)
							{
								eventSource.fireDebugEvent("[BackupFileSystem.deleteFile]"
										+ " Updated the reverse link of target backup file, in job='" + targetFile.getInBackupJob() + "'"
										+ ", by job='" + targetFile.getBackupJob() + "'"
										+ ", path='" + targetFile.getFullPath() + "'"
										+ ", type='" + targetFile.getType() + "'"
										+ ", reverse link='" + targetFile.getReverseLink() + "'");
							}
						}
					}
				}
				// The link's index entry is removed before its data; archivedFiles learns of it
				// only if the data delete succeeded.
				removeFromIndex(sBackupJob, bckFile);
				isSuccess = deleteBackupFileData(bckFile, "BFS.delete");
				if(isSuccess) {
					if (archivedFiles != null) {
						archivedFiles.addSortedFile(bckFile);
					}
					if(debugFileOps)
					{
						eventSource.fireDebugEvent("[BackupFileSystem.deleteFile]"
								+ " Deleted the link file, in job='" + bckFile.getInBackupJob() + "'"
								+ ", by job='" + bckFile.getBackupJob() + "'"
								+ ", path='" + bckFile.getFullPath() + "'"
								+ ", type='" + bckFile.getType() + "'"
								+ ", target='" + bckFile.getTarget() + "'");
					}
				}
			} else {
				if(debugFileOps)
				{
					eventSource.fireDebugEvent("[BackupFileSystem.deleteFile]"
							+ " Trying to delete the backup file, in job='" + bckFile.getInBackupJob() + "'"
							+ ", by job='" + bckFile.getBackupJob() + "'"
							+ ", path='" + bckFile.getFullPath() + "'"
							+ ", type='" + bckFile.getType() + "'"
							+ ", reverse link='" + bckFile.getReverseLink() + "'"
							);
				}

				String sRevLinks = bckFile.getReverseLink();
				if(!"".equals(sRevLinks) && isDelete) {
					/*
					 * 1. Get the first link file that can be found,
					 * 2. Remove the link file entry from index,
					 * 3. Move the data from this backup file to the link file,
					 * 4. Point the remaining link files to the new data file.
					 */
					boolean bFound = false;
					BackupFile targetFile = null;
					ArrayList bckFileLinks = LinkReferenceList.parseLinks(sRevLinks);
					// Links that fail to resolve, whether missing or incomplete, are skipped and
					// stay in the list. The first one that resolves is taken out of the list and
					// becomes the new data entry.
					for(int i = 0; i < bckFileLinks.size(); i++) {
						BackupFileLink pBfl = (BackupFileLink)bckFileLinks.get(i);
						try {
							targetFile = getTargetBackupFile(pBfl);
							if(debugFileOps)
							{
								eventSource.fireDebugEvent("[BackupFileSystem.deleteFile]"
										+ " Found the link file referring to the backup file, in job='" + targetFile.getInBackupJob() + "'"
										+ ", by job='" + targetFile.getBackupJob() + "'"
										+ ", path='" + targetFile.getFullPath() + "'"
										+ ", type='" + targetFile.getType() + "'"
										+ ", target='" + targetFile.getTarget() + "'");
							}
							bFound = true;
							bckFileLinks.remove(i);
							break;
						} catch (BfsBackupJobException ex) {
							// try the next link
						} catch (BfsDeltaException ex) {
							// try the next link
						}
					}
					if(bFound && targetFile != null) {
						removeFromIndex(targetFile.getInBackupJob(), targetFile);
						File sourceFile = bckFile.getFile();
						File toFile = targetFile.getFile();
						
				        // Copies the bytes into the link's own data file with 64 KiB buffers,
				        // closing the output before the input.
				        InputStream sourceStream = null;
				        if (localFs != null) {
				        	sourceStream = localFs.openInputStream(sourceFile.getPath());
				        } else {
				        	sourceStream = new FileInputStream(sourceFile);
				        }
				        InputStream sourceInputStream = new BufferedInputStream(sourceStream, 65536);

				        int bytesRead = 0;
						byte[] buffer = null;
						OutputStream os = null;
						try {
						if (localFs != null) {
	        	           os = localFs.openOutputStream(toFile.getPath(), false);
						} else {
	        	           os = new FileOutputStream(toFile, false);
						}
							os = new BufferedOutputStream(os, 65536);
							buffer = new byte[65536];
							while ((bytesRead = sourceInputStream.read(buffer)) != -1) {
	        	              os.write(buffer, 0, bytesRead);
	        	           }
						} finally {
							try {
								if (os != null)
									os.close();
							} finally {
								if (sourceInputStream != null)
									sourceInputStream.close();
							}
						}

						// The type changes first, so the renaming tests below see the deleted
						// entry's type. A full backup keeps only the text before the first dot, so
						// 123.J2.lda becomes 123; a delta swaps .lda for .del, and a checksum
						// swaps .lch for .chk. The path is rebuilt from getBSetPath and
						// getHashedPath.
						targetFile.setType(bckFile.getType());
						String fPathName = targetFile.getFile().getAbsolutePath();
						String fName = targetFile.getFile().getName();
						String newName = "";
						// rename the data file of the link file to a data file name
						if(targetFile.isFullBackupFile()) {
							String fExt = fName.substring(0, fName.indexOf('.', 0));
							newName = targetFile.getBSetPath() + File.separator + targetFile.getHashedPath() + File.separator + fExt;
							if(localFs != null) {
								localFs.rename(fPathName, newName);
							} else {
								FileOps.rename(targetFile.getFile(), new File(newName));
							}
						} else if(targetFile.isDeltaFile()) {
							String fExt = StringUtil.replace(fName, ".lda", ".del");
							newName = targetFile.getBSetPath() + File.separator + targetFile.getHashedPath() + File.separator + fExt;
							if(localFs != null) {
								localFs.rename(fPathName, newName);
							} else {
								FileOps.rename(targetFile.getFile(), new File(newName));
							}
						} else if(targetFile.isChecksumPairFile() || targetFile.isDeltaChecksumFile()) {
							String fExt = StringUtil.replace(fName, ".lch", ".chk");
							newName = targetFile.getBSetPath() + File.separator + targetFile.getHashedPath() + File.separator + fExt;
							if(localFs != null) {
								localFs.rename(fPathName, newName);
							} else {
								FileOps.rename(targetFile.getFile(), new File(newName));
							}
						}

						targetFile.setFile(new File(newName));
						// The promoted entry carries the rest of the reverse links and no target.
						// It is re-added with renaming off and skipIndex on, so it keeps its new
						// name and replaces no existing entry.
						targetFile.setReverseLink(LinkReferenceList.formatLinks(bckFileLinks));
						targetFile.setTarget("");
						writeBackupFileHeader(targetFile, rpsSenderConfig, localFs);
						try {
							addBackupFileCore(targetFile.getInBackupJob(), targetFile, true, false, false, true, true);
						} catch (BfsPathException ex1) {
							// this exception is known
						}
						if(debugFileOps)
						{
							eventSource.fireDebugEvent("[BackupFileSystem.deleteFile]"
									+ " Moved the data of backup file to the link file (which becomes a data backup file now), in job='" + targetFile.getInBackupJob() + "'"
									+ ", by job='" + targetFile.getBackupJob() + "'"
									+ ", path='" + targetFile.getFullPath() + "'"
									+ ", type='" + targetFile.getType() + "'"
									+ ", reverse link='" + targetFile.getReverseLink() + "'");
						}
						// update the remaining link files
						for(int i=0; i < bckFileLinks.size(); i++) {
							// Each remaining link is pointed at the promoted entry through a
							// reference string built from its in-job, backup-by job, path and
							// type.
							BackupFile nextBF = getTargetBackupFile((BackupFileLink)bckFileLinks.get(i));
							nextBF.setTarget(buildReferenceString(targetFile.getInBackupJob(), 
									targetFile.getBackupJob(), 
									targetFile.getFullPath(),
									targetFile.getType()));
							writeBackupFileHeader(nextBF, rpsSenderConfig, localFs);
							saveBackupFileIndex(nextBF);
							if(debugFileOps)
							{
								eventSource.fireDebugEvent("[BackupFileSystem.deleteFile]"
										+ " Updated the target of other link file, in job='" + targetFile.getInBackupJob() + "'"
										+ ", by job='" + targetFile.getBackupJob() + "'"
										+ ", path='" + targetFile.getFullPath() + "'"
										+ ", type='" + targetFile.getType() + "'"
										+ ", target='" + targetFile.getTarget() + "'");
							}
						}
					}
				}
				// Then the deleted entry's own index entry and data are removed, as for links.
				removeFromIndex(sBackupJob, bckFile);
				isSuccess = deleteBackupFileData(bckFile, "BFS.delete");
				if(isSuccess) {
					if (archivedFiles != null) {
						archivedFiles.addSortedFile(bckFile);
					}
					if(debugFileOps)
					{
						eventSource.fireDebugEvent("[BackupFileSystem.deleteFile]"
								+ " Deleted the backup file, in job='" + bckFile.getInBackupJob() + "'"
								+ ", by job='" + bckFile.getBackupJob() + "'"
								+ ", path='" + bckFile.getFullPath() + "'"
								+ ", type='" + bckFile.getType() + "'"
								+ ", reverse link='" + bckFile.getReverseLink() + "'");
					}
				}
			}
			return isSuccess;
		} else {
			// hasChildEntries returns true when the directory has no child in the index. In that
			// case a non-CDP delete returns false at once, and a CDP delete removes each entry
			// that listFiles yields under the path, folding the results into status.
			if(!hasChildEntries(sBackupJob, sPathName)) {
				if(!isCDP) {
					status = false;
					return status;
				}
				BackupFileIterator iBackupFiles = listFiles(sBackupJob, sPathName);
				while(iBackupFiles.hasNext())
				{
					BackupFile nextFile = (BackupFile)iBackupFiles.next();
					status &= deleteBackupFileEntry(sBackupJob, nextFile, archivedFiles, isCDP);
				}
			}
			// removeOnly drops the directory entry and its data outright.
			if(removeOnly) {
				removeFromIndex(sBackupJob, bckFile);
				status &= deleteBackupFileData(bckFile, "BFS.delete");				
			} else {
				// Move the directory entry to the next backup job if there is one
				String newSubJob = "";
				boolean bNextJobRemoved = false;
				// Otherwise the entry moves to the next job. For Current, the candidate is the
				// last job name before Current, in listing order, that has the shape of four
				// digits followed by five dash-separated digit pairs. If it equals the entry's
				// backup job, nothing moves.
				if("Current".equals(bckFile.getInBackupJob())) {
					Iterator iJobNames = listJobNames().iterator();
					while(iJobNames.hasNext()) {
						String sTestJob = (String)iJobNames.next();
						if("Current".equals(sTestJob))
							break;
						if(sTestJob.matches("\\d{4}(-\\d{2}){5}"))
							newSubJob = sTestJob;		// the last job name before "Current"
					}
					if(newSubJob.equals(bckFile.getBackupJob())) {
						bNextJobRemoved = true;
					}
				} else {
					// For other jobs, the candidate is the first such name that compares greater
					// than sBackupJob. Reaching Current or the last listed name, which is never
					// itself chosen, means there is no next job.
					Iterator iJobNames = listJobNames().iterator();
					while(iJobNames.hasNext()) {
						String sTestJob = (String)iJobNames.next();
						if("Current".equals(sTestJob) || !iJobNames.hasNext()) {
							bNextJobRemoved = true;
							break;
						}
						if(sTestJob.matches("\\d{4}(-\\d{2}){5}") 
								&& sTestJob.compareTo(sBackupJob) > 0) {
							newSubJob = sTestJob;	// the first job name larger than the current one
							break;
						}
					}
				}

				// With a next job, any same-path, same-type entry there is removed with its data
				// and reported as other. Then the directory entry is moved there, with its type as
				// the type and its backup job as both backup-by job and sub name. The same object
				// is reported as sorted and, after its in-job changes, as current.
				if(!newSubJob.equals(bckFile.getBackupJob()) && newSubJob.length() != 0 && !bNextJobRemoved) {
					// remove the existing entry with the same path in the next job
					BackupFile oldBackupFile = findBackupFile(newSubJob, bckFile.getFullPath(), bckFile.getType(), "");
					if(oldBackupFile != null) {
						removeFromIndex(newSubJob, oldBackupFile);
						status &= deleteBackupFileData(oldBackupFile, "BFS.delete");
						archivedFiles.addToOther(oldBackupFile);
					}
					
					moveBackupFile(
							sBackupJob, 
							bckFile.getFullPath(), 
							newSubJob, 
							bckFile.getFullPath(), 
							bckFile.getType(), 
							bckFile.getBackupJob(),
							bckFile.getBackupJob()
							);
					
					archivedFiles.addSortedFile(bckFile);
					bckFile.setInBackupJob(newSubJob);
					archivedFiles.addCurrentFile(bckFile);
				} else {
					// Without a next job, the directory entry is removed and its data deleted.
					removeFromIndex(sBackupJob, bckFile);
					archivedFiles.addSortedFile(bckFile);
					status &= deleteBackupFileData(bckFile, "BFS.delete");
				}
			}
		}
		
		return (status);
	}
	
	/**
	 * Removes the given file from the index.
	 * 
	 * @param bckFile
	 * @return the removed index entry, or null if not found
	 */
	public BackupFile removeFromIndex(String sBackupJob, BackupFile bckFile) throws BfsChecksumException {
		// Looks up the index's own entry for the sample, marks it as out of the index and deletes
		// it. Returns that entry, or null for a null argument or no match.
		BackupFile deletedIndex = null;
		if (bckFile == null) {
			return null;
		}
		deletedIndex = getFirstBackupFile(sBackupJob, bckFile);
		if(deletedIndex == null) {
			return null;
		}
		deletedIndex.setInIndex(false);
		deleteBackupFile(sBackupJob, deletedIndex);
		return deletedIndex;
	}
	
	
	/**
	 * Returns true if the directory has no child entries in the index.
	 */
	public boolean hasChildEntries(String sBackupJob, String sParentPath)
	{
		return refreshIndex(sBackupJob, sParentPath, true);
	}	
	public boolean refreshIndex(String sBackupJob, String sParentPath, boolean bExceptDeleted) {
		// Returns false at the first child in the index whose parent equals sParentPath, with both
		// null counting as equal. With bExceptDeleted false, incomplete children are ignored as
		// well. True means no such child was found.
		BackupFileIterator iBackupFiles = listFiles(sBackupJob, sParentPath, null);
		while(iBackupFiles.hasNext())
		{
			BackupFile nextFile = (BackupFile)iBackupFiles.next();
			if(!nextFile.isInIndex() || (!bExceptDeleted && !nextFile.isCompleted())) {
				continue;
			}
			String sParentDir = BackupFile.getParent(nextFile.getFullPath());
			if(sParentPath == null && sParentDir == null) {
				return false;
			}
			if(sParentDir != null && sParentDir.equals(sParentPath)) {
				return false;
			}
		}
		return true;
	}
	
	public Collection listJobNames(){
		// Names of the job folders under the files dir, listed through localFs when it is set.
		return listBackupFileNames(localFs, getFilesDir());
	}

	@Override
	public String toString()
	{
		return "[BackupSetSystem][" + userName + "(" + backupSetId + ")]";
	}

	/**
	* Adds a backup file entry, keeping the existing data of a replaced entry when a client file system is used.
	*/
	public boolean removeBackupFile(String sBackupJob, BackupFile bckFile) throws BfsException {
		return addBackupFileWithFlags(sBackupJob, bckFile, true, false, true, false);
	}

	/**
	* Adds a backup file entry, replacing an existing entry with the same name.
	*/
	public boolean addBackupFile(String sBackupJob, BackupFile bckFile) throws BfsException {
		return addBackupFileWithFlags(sBackupJob, bckFile, true, false, true, true);
	} 

	public boolean addBackupFileWithFlags(String sBackupJob, BackupFile bckFile, boolean bCheckDuplicateEntry, boolean bOverwrite, boolean bRenameIfNecessary, boolean bRemoveExistingData) throws BfsException {
		// skipIndex is off, so an existing entry with the same key is checked and replaced.
		return addBackupFileCore(sBackupJob, bckFile, bCheckDuplicateEntry, bOverwrite, bRenameIfNecessary, bRemoveExistingData, false);
	}
			
	/**
	* Adds a backup file entry to the index.
	* @return false if the file or its path is null
	*/
	public boolean addBackupFileCore(String sBackupJob, BackupFile bckFile, boolean bCheckDuplicateEntry, boolean bOverwrite, boolean bRenameIfNecessary, boolean bRemoveExistingData, boolean skipIndex) throws BfsException {
		try {
			// Returns false for a null entry or path.
			if(bckFile == null || bckFile.getFullPath() == null)
				return false;

			BackupFile oldBCF = null;
			// delta and delta checksum files and their links are not replaced
			if (!bckFile.isDeltaFile() 
					&& !bckFile.isDeltaChecksumFile()
					&& !bckFile.isLink2Delta()
					&& !bckFile.isLink2DeltaChecksum())
			{
				oldBCF = getFirstBackupFile(sBackupJob, bckFile);
			}

			if(!skipIndex) {						
				if (oldBCF != null && oldBCF.isInIndex()) {
					oldBCF.setBSetPath(getFilesDir().getPath());
					
					int result = bckFile.getBackupJob().compareTo(oldBCF.getBackupJob());
	
					// Replacing is refused when duplicates are not checked, or when overwriting
					// and the new backup job sorts before the old one; with bOverwrite true, J1
					// against J2 gives a negative result and throws. Otherwise the old entry
					// leaves the index and its data file is deleted, always without localFs and,
					// with localFs, only when bRemoveExistingData is set.
					if(!bCheckDuplicateEntry || (bOverwrite && result < 0)) {
						String sMsg = "Backup file (" + bckFile.toString() + ") exists in index already";
						throw new BfsException(sMsg);
					}

					deleteBackupFile(sBackupJob, oldBCF);
					File oldFile = oldBCF.getFile();
					if(localFs != null) {
						if(bRemoveExistingData && localFs.exists(oldFile.getAbsolutePath())) {
							localFs.delete(oldFile.getAbsolutePath());
						}
					} else if(oldFile.exists()) {
						oldFile.delete();
					}
				}
			
			}
			
			// The data file name is the hashed name, placed in the job's folder for the parent
			// path.
			String sRefPath = bckFile.getFullPath();
			String sHashedName = buildBackupFileName(sRefPath, bckFile.getType(), bckFile.getBackupJob());
			
			int iRepeatedName = 0;
			String sInBackupFileName = sHashedName;
			File subFolder = getHashedFile(getFilesDir(), sBackupJob, BackupFile.getParent(sRefPath));
			File inBackupFile;
			
			// Probes the base name, then base.1, base.2 and so on; a free name is taken. An
			// unreadable header is deleted with an error event and its name reused. A file for
			// another path, a CRC collision, moves on to the next suffix. A file for the same path
			// is reused as is with skipIndex, deleted and reused when duplicates are checked and
			// either not overwriting or the new job is not older, and otherwise raises
			// BfsPathException.
			if(bRenameIfNecessary) {
				do {
					sInBackupFileName = sHashedName;
					if(iRepeatedName != 0) {
						sInBackupFileName += "." + Integer.toString(iRepeatedName);
					}
					inBackupFile = new File(subFolder, sInBackupFileName);
					/*
					 * On a hash collision the name gets a numeric suffix.
					 * Whether the existing file is the same backup file is
					 * decided by reading its header.
					 */
					if(localFs != null) {
						if(!localFs.exists(inBackupFile.getPath())) {
							break;
						}
					} else {
						if(!inBackupFile.exists()) {
							break;
						}
					}
					BackupFile newBakcupFile = null;
					try {
						newBakcupFile = new BackupFile(inBackupFile, localFs);
					} catch (IOException ex) {
						if(localFs != null) {
							localFs.delete(inBackupFile.getPath());
						} else {
							inBackupFile.delete();
						}
						String sMsg = "[BackupFileSystem.addFile] Header of file " + inBackupFile.getAbsoluteFile() + " is corrupted. It is now deleted.";
						eventSource.fireSystemErrorEvent(new Exception(sMsg, ex));
						break;
					}
					if (newBakcupFile.getFullPath().equals(bckFile.getFullPath())) {
						if(skipIndex) {
							break;
						}
							
						int result = bckFile.getBackupJob().compareTo(newBakcupFile.getBackupJob());
						if(bCheckDuplicateEntry && (!bOverwrite || result >= 0)) {
							if(localFs != null) {
								localFs.delete(inBackupFile.getPath());
							} else {
								inBackupFile.delete();
							}
						} else {
							String sMsg = "[BackupFileSystem.addFile] The same backup file, ServerPath=" + bckFile.getFile().getPath() + ", ClientPath=" + bckFile.getFullPath() + ", exists already. It should not be added again.";
							throw new BfsPathException(sMsg);
						}
					} else {
						iRepeatedName++;
						continue;			// try the next name
					}
					break;
				} while (true);
			} else {
				// Without renaming, the entry keeps its data file's base name but is placed in
				// this job's hashed folder; the file itself is not moved here.
				bckFile.setBSetPath(getFilesDir().getPath());
				inBackupFile = new File(subFolder, FileOps.getBaseName(bckFile.getFile().getAbsolutePath()));
			}
			
			bckFile.setFile(inBackupFile);

			// The entry is marked as indexed before insertion. A BackupException marks the set
			// corrupted and is rethrown as BfsChecksumException.
			bckFile.setInIndex(true);	
			insertBackupFile(sBackupJob, bckFile);
			
			return true;
		} catch (BackupException ex) {	
			String sMsg = markCorrupted("[BackupFileSystem.addFile]");
			throw new BfsChecksumException(sMsg, ex);
		}
	}
	
	@SneakyThrows
	public BackupFile getTargetBackupFile(BackupFileLink pBfl) throws BfsBackupJobException, BfsDeltaException {
		// The link's sourceJob is the job holding the entry, targetJob is its backup-by job and
		// extra is its type. A missing entry raises BfsBackupJobException, and an incomplete one
		// raises BfsDeltaException.
		String sSourceJob = pBfl.sourceJob;
		String sBackupByJob = pBfl.targetJob;
		String sPath = pBfl.path;
		String sType = pBfl.extra;
		BackupFile pBF = findBackupFile(sSourceJob, sPath, sType, sBackupByJob);
		if(pBF == null) {
			String sMsg = new StringBuilder()
							.append("[BackupFileSystem.getTargetBackupFile] File '").append(sPath).append("' in Job ='")
							.append(sSourceJob).append("'").append(" FullBackupJob='").append(sBackupByJob)
							.append("' Type='").append(sType).append("' does not exists!")
							.toString();
			throw new BfsBackupJobException(sMsg);
		}
		if(!pBF.isCompleted()) {
			String sMsg = new StringBuilder()
			.append("[BackupFileSystem.getTargetBackupFile] File '").append(sPath).append("' in Job ='")
			.append(sSourceJob).append("'").append(" FullBackupJob='").append(sBackupByJob)
			.append("' Type='").append(sType).append("' does not complete!")
			.toString();
			throw new BfsDeltaException(sMsg);
		}
		return pBF;
	}
	
	public BackupFile getBackupFileByRef(String sRef) throws BfsBackupJobException, BfsDeltaException {
		// Parses the reference string that buildReferenceString produces.
		BackupFileLink bfl = BackupFileLink.parseLink(sRef);
		return getTargetBackupFile(bfl);
	}
	
	public String buildReferenceString(String sInBackupJob, String sBackupJob, String sFullPath, String sBackupType) {
		// The field order matches BackupFileLink: in-job, backup-by job, full path, type.
		return new BackupFileLink(sInBackupJob, sBackupJob, sFullPath, sBackupType).toLinkString();		
	}

	@Override
	public String getBackupSetName() {
		// Returns the user name taken from the parent directory, not the backup set name;
		// getBackupSetName2 and getName return that.
		return userName;
	}

	public String getBackupSetName2() {
		return backupSetName;
	}

	public String getId() {
		return backupSetId;
	}

	public String getName() {
		return backupSetName;
	}

	public String getBackupSetId() {
		return backupSetId;
	}

	public File getJobDir(String sJobName) {
		// The same job folder that getHashedFile starts from.
		return new File(getFilesDir(), sJobName);
	}
	
	private static boolean isPathPrioritized(String sPath, SessionContext senderConfig) {
		// Priority mode compares parent directories and accepts hashed job folders; see
		// comparePathPriority.
		return comparePathPriority(sPath, true, senderConfig);
	}

	private static boolean isPathReplicated(String sPath, SessionContext senderConfig) {
		return comparePathPriority(sPath, false, senderConfig);
	}
	
	private static boolean comparePathPriority(String sPath, boolean isPrioriPath, SessionContext senderConfig) {
		// Splits the root and the path, or their parents in priority mode, with the separator of
		// sPath, and compares them component by component, ignoring case on Mac and Windows. In
		// replication mode, the first differing pair decides by order, and equal prefixes need the
		// root to be at least as long. So root a,b,c matches path a,b,c, but not a,b,c,d or a,b,d.
		if(senderConfig == null || "".equals(senderConfig.getRootPath())) {
			return false;
		}
		// compare the parent paths for priority paths
		String sReplRootFolder = isPrioriPath ? FileOps.getParentPath(senderConfig.getRootPath()) : senderConfig.getRootPath();
		String sComparedPath = isPrioriPath ? FileOps.getParentPath(sPath) : sPath;
		if(sReplRootFolder == null || sComparedPath == null) {
			return false;
		}
		String sSeparator = new StringBuffer(1).append(FileOps.getSeparatorOf(sPath)).toString();
		String[] fromPathList = StringUtil.split(sReplRootFolder, sSeparator);
		String[] toPathList = StringUtil.split(sComparedPath, sSeparator);
		for(int i=0; i< fromPathList.length && i< toPathList.length; i++) {
			int nResult = !Platform.IS_MAC && !Platform.IS_WINDOWS ? fromPathList[i].compareTo(toPathList[i]) : fromPathList[i].compareToIgnoreCase(toPathList[i]);
			// In priority mode, reaching the last component of either list returns true before
			// that pair is compared, so only an earlier difference can give false; a,b,c against
			// a,y,z is false at b against y. From the sixth component on, a hashed folder or root
			// right under a job named Current or shaped like a timestamp also returns true.
			if(isPrioriPath) {
				if (i == fromPathList.length-1 || i == toPathList.length-1) {
					return true;
				}

				// a hashed directory or root directly under a backup job directory
				if (i > 4 && (
						fromPathList[i].startsWith("0x") 
						|| fromPathList[i].equals("root")
						) 
						&& (fromPathList[i-1].matches("\\d{4}(-\\d{2}){5}")
						|| fromPathList[i-1].equals("Current")
					)) {
					return true;
				}

			}

			if(nResult != 0) return(nResult>0);
		}
		// After equal prefixes, priority mode also accepts a longer root, and both modes accept a
		// root at least as long as the path.
		if(isPrioriPath && fromPathList.length > toPathList.length) {
			return true;
		}
		return(fromPathList.length >= toPathList.length);
	}
	
	public static void writeBackupFileHeader(BackupFile bckFile, 
			SessionContext senderConfig, 
			ClientContext localFs) throws IOException {
		writeHeader(bckFile, (DataOutput)null, senderConfig, localFs);
	}

	protected static void writeHeader(BackupFile bckFile, 
			DataOutput du, 
			SessionContext senderConfig, 
			ClientContext localFs) throws IOException {
		// The log flag passed to BackupFile.writeHeader comes from isReplicationLogged.
		boolean bLogDelete = isReplicationLogged(bckFile, senderConfig, localFs);

		if (bLogDelete) {
			if(debugReplication) {
				System.out.println(System.currentTimeMillis() + " Writing header of " + bckFile.getFile().getPath()  + ", log = " + true + ", replicating = " + senderConfig.getRootPath());
			}
			bckFile.writeHeader(true, du);
		} else {
			bckFile.writeHeader(false, du);
			if(debugReplication) {
				System.out.println(System.currentTimeMillis() + " Writing header of " + bckFile.getFile().getPath()  + ", log = " + false + ", replicating = " + senderConfig.getRootPath());
			}
		}
	}

	private static boolean isReplicationLogged(BackupFile bckFile, 
			SessionContext senderConfig, 
			ClientContext localFs) {
		// Logging is on only with an enabled sender and an available client context.
		if (senderConfig != null && senderConfig.isEnabled() && localFs != null) {
			if(!localFs.isAvailable()) {
				return false;
			}
			return true;
		}
		return false;
	}

	public static BackupFileIterator listFilesInRange(BackupFileMap map,
													  String sFullBackupJob,
													  String sBackupRootPath,
													  NameFilter filter,
													  String sClientFullPath)
													  throws BfsChecksumException
	{
		// A client path limits the scan to keys between the minimum and maximum samples of that
		// path, with type F, in the given full backup job; otherwise the whole root path is
		// listed.
		if(sClientFullPath != null && sClientFullPath.length() > 0)
		{
			BackupFile minPath = BackupFile.getPathMin(sClientFullPath, "F");
			BackupFile maxPath = BackupFile.getPathMax(sClientFullPath, "F");
			return openIndexFileList(
					map,
					new BackupFileKey(sFullBackupJob, minPath),
					new BackupFileKey(sFullBackupJob, maxPath), true,
					filter);
		}
		else
		{
			return listIndexFiles(map,
								  sFullBackupJob,
								  sBackupRootPath,
								  filter);
		}
	}
}
