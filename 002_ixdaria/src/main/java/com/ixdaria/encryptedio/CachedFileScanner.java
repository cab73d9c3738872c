package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Directory source that lists entries from a prebuilt map instead of the disk. The map is keyed by
 * the lowercase path and holds lists of BackupFile objects.
 */
public class CachedFileScanner extends DirectoryFileSource
{
	private HashMap fileListMap = new HashMap();

	public CachedFileScanner(ObcRes obcRes, BackupSet backupSet, BackupSetEvent event,
			long sinceTime, boolean isMasterController) throws IOException
	{
		super(obcRes, backupSet, event, sinceTime, isMasterController);
	}

	/**
	 * @param sourceFileSelector the SourceFileSelector
	 * @param fileList the FileList
	 */
	protected void loadRoot(SourceFileSelector sourceFileSelector, BackupFileBdb fileList)
	{
		// The root is looked up under the empty key.
		loadLocalFiles(sourceFileSelector, "", "", fileList);
	}

	public void setFileListMap(HashMap fileListMap)
	{
		// The given map is used directly, so later changes the caller makes to it are seen here.
		this.fileListMap = fileListMap;
	}

	/**
	 * listing out all the entries(folders/files) under a specific entry 
	 * 
	 * @param sourceFileSelector the SourceFileSelector
	 * @param bfPath the path of the entry
	 * @param bfPathLowerCase the lookup key of the entry
	 * @param fileList the FileList
	 */
	protected void loadLocalFiles(SourceFileSelector sourceFileSelector, String bfPath,
			String bfPathLowerCase, BackupFileBdb fileList)
	{
		ArrayList files = null;
		files = (ArrayList) fileListMap.get(bfPathLowerCase);
		// A path with no map entry lists nothing.
		if (files != null)
		{
			for (int i = 0; i < files.size(); i++)
			{
				BackupFile bf = (BackupFile) files.get(i);
				fileList.put(new BackupFileKey("Current", bf), bf);
			}
		}
	}
}
