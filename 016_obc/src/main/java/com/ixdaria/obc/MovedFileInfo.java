/*
 * Names the moved-file record of a backup set within the configured moved-file directory.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;

public class MovedFileInfo extends LogServerRequest
{ 
	public MovedFileInfo(String path, String tmpPath, String backupSetId, String fileFormat, int fileMode, AppContext appContext)
    {
        super(path, tmpPath, backupSetId, fileFormat, fileMode, appContext);
    }
	
    /**
     * The directory, "MovedFile.", the shared infix and the suffix are joined with no separator
     * added.
     */
    public String getFileName()
    {
        return appContext.getDirectories().getMovedFileDir() + "MovedFile." + Constants.NAME_INFIX + this.getFileSuffix();
    }
}
