/*
 * Serves entries from a map given to setEntries, keyed by the path being listed, with the empty
 * key used for the root. Nothing is read from disk, and no selection check is applied.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class PresetFileLister extends DirectoryBackupLister
{
    private HashMap presetEntries = new HashMap();

    public PresetFileLister(ObcRes resources, BackupSet backupSet , BackupSetEvent event, long limit, boolean fullMode) throws IOException
    {
        super(resources, backupSet, event, limit, fullMode);
    }

    protected void loadRoot(SelectionEvaluator evaluator, TempStore list)
    {
        loadLocalFiles(evaluator, "", "", list);
    }

    public void setEntries(HashMap entries)
    {
        // Replaces the map reference without copying, so later changes to the caller's map appear
        // in listings.
        presetEntries = entries;
    }

    protected void loadLocalFiles(SelectionEvaluator evaluator, String pathToList, String currentShadowPath, TempStore list)
    {
        // A path with no key adds nothing; otherwise the entries are added in list order.
        ArrayList filesInPath = (ArrayList) presetEntries.get(currentShadowPath);
        if (filesInPath != null) {
            for (int i = 0; i < filesInPath.size(); i++) {
                BackupFileLocal targetBF = (BackupFileLocal) filesInPath.get(i);
                list.add(new BackupFileKey("Current", targetBF), targetBF);
            }
        }
    }
}
