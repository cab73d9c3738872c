/*
 * Gives the MAPI listing a relatedness test: a path is related when the owner's backup set reports
 * it as either include-related or exclude-related.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager$BackupSetting;

class MapiRelationFilter extends MAPIExMessageBackupManager$BackupSetting
{
    private final MapiFileSource owner;

    MapiRelationFilter(MapiFileSource owner)
    {
        this.owner = owner;
    }

    public boolean isRelated(String path)
    {
        boolean includeRelated = owner.backupSet.isIncludeRelated(path);
        boolean excludeRelated = owner.backupSet.isExcludeRelated(path);
        return (includeRelated || excludeRelated);
    }
}
