/*
 * RemoteFileBase subclass whose only addition is an updated-file path rooted at the DirK setting.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcConstants;

public class UpdatedFileDirK
	extends RemoteFileBase
{
	public UpdatedFileDirK(String sourcePath, String destName, String parentPath, 
                        String engineName, int bufferSize, BackupContext context)
    {
        super(sourcePath, destName, parentPath, engineName, bufferSize, context);
    }

    public String getUpdatedFilePath()
	{
	    // Joins getDirK(), the literal "UpdatedFile.", the separator and the relative path
	    // directly, so any separator after the DirK folder must come from getDirK().
	    return context.getSettings().getDirK() + "UpdatedFile." + ObcConstants.SEPARATOR + getRelativePath();
	}
}
