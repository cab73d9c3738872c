/*
 * Names the updated-file record of a backup set within the configured updated-file directory.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;

public class UpdatedFileInfo extends FileInfoBase
{

    public UpdatedFileInfo(String path, String tmpPath, String backupSetId, String fileFormat, int fileMode, AppContext appContext)
    {
        super(path, tmpPath, backupSetId, fileFormat, fileMode, appContext);
    }
    
    /**
     * Joined by plain concatenation, so the directory string must end with a path separator.
     */
    public final String getFileName()
    {
        return appContext.getDirectories().getUpdatedFileDir() + "UpdatedFile." + Constants.NAME_INFIX + this.getFileSuffix();
    }
}
