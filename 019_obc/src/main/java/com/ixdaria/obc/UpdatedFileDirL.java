/*
 * RemoteFileBase subclass whose only addition is an updated-file path rooted at the DirL setting.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcConstants;

public class UpdatedFileDirL
    extends RemoteFileBase
{
	public UpdatedFileDirL(String sourcePath, String destName, String parentPath, String engineName, 
                        int bufferSize, BackupContext context)
    {
	    super(sourcePath, destName, parentPath, engineName, bufferSize, context);
    }

	public String getUpdatedFilePath()
	{
	    // Joins getDirL(), the literal "UpdatedFile.", the separator and the relative path with
	    // nothing between getDirL() and the literal.
	    return context.getSettings().getDirL() + "UpdatedFile." + ObcConstants.SEPARATOR + getRelativePath();
	}
}
