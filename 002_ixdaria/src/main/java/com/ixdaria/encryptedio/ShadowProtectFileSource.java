/*
 * Lists backup entries one folder at a time, grouping image files under synthetic per-folder
 * nodes. When a listed regular file passes ShadowProtectBackupSet.isSpfFile, a node of type "T" is
 * put in the list and the real file is parked in filesByPath under that node's path. When that
 * node is listed later, the parked files are emitted through processFile. Other readable files
 * pass acceptPath and then processFile. Existing folders become nodes, marked when their base name
 * equals the machine name.
 */
package com.ixdaria.encryptedio;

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
 * File source that groups ShadowProtect image files under one node per parent folder.
 */
public class ShadowProtectFileSource extends DirectoryFileSource
{
	/**
	 * Node path to the list of image files waiting under it. It is filled while the parent folder
	 * is listed and drained when the node itself is listed, so the parent must be listed first.
	 */
	private HashMap filesByPath = new HashMap();

	public ShadowProtectFileSource(ObcRes obcRes, BackupSet backupSet, BackupSetEvent event,
			long sinceTime, boolean isMasterController, File baseFile) throws IOException
	{
		super(obcRes, backupSet, event, sinceTime, isMasterController);
		this.basePath = baseFile.getAbsolutePath();
	}

	/**
	 * Listing out all the entries(folders/files) under a specific entry.
	 * 
	 * @param sourceFileSelector the SourceFileSelector
	 * @param bfPath the path of the entry
	 * @param lowerCasePath the lookup key of the entry
	 * @param fileList the FileList
	 */
	protected void loadLocalFiles(SourceFileSelector sourceFileSelector, String bfPath,
			String lowerCasePath, BackupFileBdb fileList)
	{
		ArrayList files = null;
		// the entry is a grouped ShadowProtect node
		if (filesByPath.containsKey(lowerCasePath))
		{
			files = (ArrayList) filesByPath.get(lowerCasePath);
			for (int i = 0; i < files.size(); i++)
			{
				File file = (File) files.get(i);
				processFile(file, backupSet, fileList);
			}
			// Dropping the group after emitting it keeps a second listing of the same node from
			// adding its files again.
			filesByPath.remove(lowerCasePath);
		}
		else
		{
			File fBase = new File(bfPath);
			Iterator itr = fileScanner.listFiles(fBase, sinceTime).iterator();
			while (itr.hasNext())
			{
				entryCounter++;
				// The mask is zero at every multiple of 4096 (4096, 8192, and so on), so the list
				// is flushed once per 4096 entries scanned.
				if ((entryCounter & 4095) == 0)
					fileList.flush();
				FileItem item = (FileItem) itr.next();
				File file = item.getFile();
				if (!file.canRead())
				{
					String label = obcRes.getMessage("BS_ACCESS_DENIED", file.getAbsolutePath());
					event.fireLogWarnEvent(label);
					continue;
				}
				if (file.isFile())
				{
					if (ShadowProtectBackupSet.isSpfFile(file))
					{
						// The node path is the parent folder name joined to getFirstLetter's
						// result. For a file in folder "Images", the path is "Images" + separator
						// + that result.
						String bfPathx = ShadowProtectBackupSet.getFirstLetter(file);
						String path = file.getParentFile().getName() + File.separator + bfPathx;
						BackupFile bf = toBackupFile(new File(path), path);
						bf.setType("T");
						bf.setExtType(ShadowProtectBackupSet.FORMAT_VERSION);
						fileList.put(new BackupFileKey("Current", bf), bf);
						// Several image files in one folder share one node. Each is appended to
						// the same list, and the node entry is put again with the same key.
						if (filesByPath.containsKey(path))
						{
							files = (ArrayList) filesByPath.get(path);
							files.add(file);
							filesByPath.put(path, files);
						}
						else
						{
							files = new ArrayList();
							files.add(file);
							filesByPath.put(path, files);
						}
					}
					else
					{
						if (!fileScanner.acceptPath(file.getAbsolutePath(), sinceTime))
							continue;
						processFile(file, backupSet, fileList);
					}
				}
				else
				{
					// A missing folder is reported under bfPath, the folder being listed, rather
					// than the child's own path.
					if (!file.exists())
					{
						String label = obcRes.getMessage("BS_FILE_DOES_NOT_EXIST", bfPath);
						event.fireLogWarnEvent(label);
						continue;
					}
					String bfPath0 = isLinkPermission(getRootLevel(file.getAbsolutePath()));
					BackupFile bf = toBackupFile(file, bfPath0);
					if (FileOps.getBaseName(bfPath0).equals(AppConfig2.getMachineName()))
					{
						bf.setExtType("SHADOW_PROTECT_NODE_MACHINE");
					}
					fileList.put(new BackupFileKey("Current", bf), bf);
					continue;
				}
			}
		}
	}

	/**
	 * Builds the stored path by cutting everything up to and including the backup set's source
	 * path from the scanner's entry path, then dropping one leading separator. For example, source
	 * "D:\bk" and entry "D:\bk\Images\x" give "Images\x". If getFirstLetter returns non-null, it
	 * is inserted as a folder before the name.
	 */
	private void processFile(File file, BackupSet backupSet, BackupFileBdb fileList)
	{
		String fileRelativePath = "";
		String bfPath = file.getAbsolutePath();
		fileRelativePath = fileScanner.getFileEntry(bfPath).getPath();
		// This only logs; processing continues.
		if (!file.exists() || !file.isFile())
			event.fireLogWarnEvent("File expected");
		if (!file.canRead())
		{
			String label = obcRes.getMessage("BS_ACCESS_DENIED", fileRelativePath);
			event.fireLogWarnEvent(label);
			return;
		}
		String backupPath = "" + backupSet.getSourcePath();
		int idx = fileRelativePath.indexOf(backupPath);
		fileRelativePath = fileRelativePath.substring(idx + backupPath.length());
		if (fileRelativePath.startsWith(File.separator))
			fileRelativePath = fileRelativePath.substring(1);
		String path = isLinkPermission(fileRelativePath);
		String bfPath1 = ShadowProtectBackupSet.getFirstLetter(file);
		if (bfPath1 != null)
		{
			File fFile = new File(path);
			path = fFile.getParent() + File.separator + bfPath1 + File.separator + fFile.getName();
		}
		BackupFile bf = toBackupFile(file, path);
		fileList.put(new BackupFileKey("Current", bf), bf);
	}
}
