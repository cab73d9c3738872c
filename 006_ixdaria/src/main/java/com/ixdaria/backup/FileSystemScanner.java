package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileItem;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Temp backup files are grouped under a volume entry and held in pendingFiles until that volume is
 * listed as a directory.
 */
public class FileSystemScanner extends DirectoryBackupLister
{
	private HashMap pendingFiles = new HashMap();
		
	public FileSystemScanner(ObcRes res, BackupSet set, BackupSetEvent event, long volumeSize, boolean force) throws IOException
	{
		super(res, set, event, volumeSize, force);
	}
	
	protected void loadLocalFiles(SelectionEvaluator se, String path, String fullRemotePath, TempStore store)
	{
		// A volume seen earlier is served from its held files instead of being read from disk.
		if(pendingFiles.containsKey(fullRemotePath))
		{
			ArrayList files = (ArrayList)pendingFiles.get(fullRemotePath);
			for(int i = 0, n = files.size(); i < n; i++)
				scanFile((File)files.get(i), backupSet, store);

			pendingFiles.remove(path);
		}
		else
		{
			File dir = new File(path);
			for(Iterator i = FileUtils.listFiles(dir, volumeSize).iterator(); i.hasNext();)
			{
				// Poll the store every 4096 entries
				if((++visitCount & 0x0FFF) == 0)
					store.checkAbort();

				File file = ((FileItem) i.next()).getFile();
				// Unreadable entries go to both the local and server logs and are otherwise
				// skipped.
				if(!file.canRead())
				{
					String msg = resources.getMessage("BS_ACCESS_DENIED", file.getAbsolutePath());
					event.fireLogWarnEvent(msg);
					event.fireLogServerWarnEvent(msg);
				}
				else
				{
					if(file.isFile())
					{
						if(TempFileChecker.isBackupFile(file))
						{
							String volumeName = TempFileChecker.getVolumeLetter(file);
							// The volume key is the parent directory name joined to the volume
							// name, e.g. parent "s1" and volume "v" give "s1/v".
							String volume = new StringBuffer().append(file.getParentFile().getName()).append(File.separator).append(volumeName).toString();
							BackupFileLocal bfLocal = convertFileToBackupFile(new File(volume), volume);
							bfLocal.setFlag("T");
							bfLocal.setTag(TempFileChecker.platformVersion);
							BackupFileKey bfKey = new BackupFileKey("Current", bfLocal);
							store.put(bfKey, bfLocal);

							// save those files 'belongs to this volume'
							if(pendingFiles.containsKey(volume))
							{
								ArrayList list = (ArrayList)pendingFiles.get(volume);
								list.add(file);
								pendingFiles.put(volume, list);
							}
							else
							{
								ArrayList list = new ArrayList();
								list.add(file);
								pendingFiles.put(volume, list);
							}
						}
						else
							scanFile(file, backupSet, store);
					}
					else if(file.exists())
					{
						// Directories are named relative to the root under the volume prefix, in
						// Windows form.
						String volume = toWindowsPath(getVolumeType(file.getAbsolutePath()));
						BackupFileLocal bfLocal = convertFileToBackupFile(file, volume);

						if(FileOps.getLeadingName(volume).equals(MachineIdentity.getMachineName()))
							bfLocal.setTag("SHADOW_PROTECT_NODE_MACHINE");

						BackupFileKey bfKey = new BackupFileKey("Current", bfLocal);
						store.put(bfKey, bfLocal);
					}
					else
					{
						String msg = resources.getMessage("BS_FILE_DOES_NOT_EXIST", path);
						event.fireLogWarnEvent(msg);
						event.fireLogServerWarnEvent(msg);
					}
				}
			}//for
		}
	}

	/**
	 * Queues a single file, using as its remote path the part of its DOS path after the backup set
	 * session id.
	 */
	private void scanFile(File file, BackupSet set, TempStore store){
		String fullpath = file.getAbsolutePath();
		String dosCompleteFullPath = FileUtils.toDosFilename(fullpath).getFullPath();
		File dosFile;

		// Warn when the entry is not an existing regular file
		if(!file.exists() || !file.isFile()){
			event.fireLogWarnEvent("File expected");
		}

		if (!file.canRead())
		{
			event.fireLogWarnEvent(resources.getMessage("BS_ACCESS_DENIED", dosCompleteFullPath));
			event.fireLogServerWarnEvent(resources.getMessage("BS_ACCESS_DENIED", dosCompleteFullPath));
		}
		else{
			String backupSetSessionId = "" + set.getSessionId();
			// Assumes the session id occurs in the path, e.g. "C:\tmp\123\a\b.txt" with session
			// 123 gives "\a\b.txt", then "a\b.txt" once the leading separator is stripped.
			String remotePath = dosCompleteFullPath.substring(dosCompleteFullPath.indexOf(backupSetSessionId) + backupSetSessionId.length());
			if(remotePath.startsWith(File.separator))
				remotePath = remotePath.substring(1);
			remotePath = toWindowsPath(remotePath);
			String volumeName = TempFileChecker.getVolumeLetter(file);
			// A known volume name goes between the parent and the file name, e.g. "a\b.txt" with
			// volume "v" gives "a\v\b.txt".
			if(volumeName != null)
			{
				dosFile = new File(remotePath);
				remotePath = new StringBuffer().append(dosFile.getParent()).append(File.separator).append(volumeName).append(File.separator).append(dosFile.getName()).toString();
			}
			BackupFileLocal bfLocal = convertFileToBackupFile(file, remotePath);
			BackupFileKey bfKey = new BackupFileKey("Current", bfLocal);
			store.put(bfKey, bfLocal);
		}
	}
}
