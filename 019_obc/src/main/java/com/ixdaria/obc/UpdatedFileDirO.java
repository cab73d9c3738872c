/*
 * RemoteFileBase subclass whose only addition is an updated-file path rooted at the DirO setting.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcConstants;

public class UpdatedFileDirO
    extends RemoteFileBase
{
	public UpdatedFileDirO(String sourcePath, String destName, String parentPath, 
                        String engineName, int bufferSize, BackupContext context)
    {
    	super(sourcePath, destName, parentPath, engineName, bufferSize, context);
    }
    
    public String getUpdatedFilePath()
	{
	    // Joins getDirO(), the literal "UpdatedFile.", the separator and the relative path,
	    // inserting nothing after the value getDirO() returns.
	    return context.getSettings().getDirO() + "UpdatedFile." + ObcConstants.SEPARATOR + getRelativePath();
	}
}
