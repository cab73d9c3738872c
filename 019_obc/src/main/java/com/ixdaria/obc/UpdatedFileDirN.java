/*
 * RemoteFileBase subclass whose only addition is an updated-file path rooted at the DirN setting.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcConstants;

public class UpdatedFileDirN
    extends RemoteFileBase
{
	public UpdatedFileDirN(String sourcePath, String destName, String parentPath, 
                        String engineName, int bufferSize, BackupContext context)
    {
        super(sourcePath, destName, parentPath, engineName, bufferSize, context);
    }
    
    public String getUpdatedFilePath()
	{
	    // Joins getDirN(), "UpdatedFile.", the separator and the relative path directly, so a
	    // separator after the DirN folder must come from getDirN().
	    return context.getSettings().getDirN() + "UpdatedFile." + ObcConstants.SEPARATOR + getRelativePath();
	}
}
