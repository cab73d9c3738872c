/*
 * Names the log info file of a backup set from the configured log info directory and the base
 * class's suffix.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;

public class LogInfoFile extends LogInfoBase
{   
    public LogInfoFile(String fileName, String logDir, String backupSetId, String statusFileName, String ctrlFileName, AppContext appContext)
    {
        super(fileName, logDir, backupSetId, statusFileName, ctrlFileName, appContext);
    }
    
    /**
     * Plain concatenation, so the directory must already end with a separator.
     */
    public final String getFileName()
    {
        return appContext.getDirectories().getLogInfoDir() + "LogInfo." + Constants.NAME_INFIX + this.getFileSuffix();
    }
}
