/*
 * Supplies backup entries from a map of remote path to BackupFileLocal lists instead of reading
 * disk: loadRoot starts at the empty path and loadLocalFiles copies that path's list into the
 * TempStore. Call setEntriesByPath first, since the default map is empty and stores nothing.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class CachedEntryScanner extends DirectoryBackupLister
{
	private HashMap entriesByPath = new HashMap();
		
	public CachedEntryScanner(ObcRes res, BackupSet set, BackupSetEvent event, long volumeSize, boolean force) throws IOException
	{
		super(res, set, event, volumeSize, force);
	}
	
	protected void loadRoot(SelectionEvaluator se, TempStore store)
	{
		loadLocalFiles(se, "", "", store);
	}
	
	public void setEntriesByPath(HashMap entriesByPath)
	{
		this.entriesByPath = entriesByPath;
	}

	protected void loadLocalFiles(SelectionEvaluator se, String path, String fullRemotePath, TempStore store)
	{
		// A path missing from the map returns null and adds nothing; stored values must be
		// ArrayLists of BackupFileLocal or the casts throw.
		ArrayList files = (ArrayList)entriesByPath.get(fullRemotePath);
		if(files != null)
		{
			for(int i = 0, n = files.size(); i < n; i++)
			{
				BackupFileLocal bfLocal = (BackupFileLocal)files.get(i);
				BackupFileKey bfKey = new BackupFileKey("Current", bfLocal);
				store.put(bfKey, bfLocal);
			}
		}
	}
}
