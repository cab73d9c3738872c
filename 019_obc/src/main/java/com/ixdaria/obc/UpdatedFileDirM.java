/*
 * RemoteFileBase subclass whose only addition is an updated-file path rooted at the DirM setting.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcConstants;

public class UpdatedFileDirM
    extends RemoteFileBase
{
	public UpdatedFileDirM(String sourcePath, String destName, String parentPath, 
                        String engineName, int bufferSize, BackupContext context)
    {
        super(sourcePath, destName, parentPath, engineName, bufferSize, context);
    }
    
    public String getUpdatedFilePath()
	{
	    // Joins getDirM(), "UpdatedFile.", the separator and the relative path in that order,
	    // adding no separator after the DirM folder itself.
	    return context.getSettings().getDirM() + "UpdatedFile." + ObcConstants.SEPARATOR + getRelativePath();
	}
}
