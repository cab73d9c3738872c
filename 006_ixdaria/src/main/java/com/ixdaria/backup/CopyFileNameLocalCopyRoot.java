/*
 * Builds the request path for a copy file under the local copy root. It takes the root from the
 * AppContext singleton, then appends CopyFile., the core file suffix and the copy file name.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.CoreConstants;

public class CopyFileNameLocalCopyRoot
    extends CopyFileBlock
{
  public CopyFileNameLocalCopyRoot(String copyRootName, String origPath, String targetCopyPath, String targetBasePath,
            int copyRootType, AppContext context)
  {
    super(copyRootName, origPath, targetCopyPath, targetBasePath, copyRootType, context);
  }

  public String getRequestPath()
  {
    String toReturn = AppContext.getInstance().getLocalCopyRootPath() + "CopyFile." + CoreConstants.FILE_SUFFIX;
    return toReturn + getCopyFileName();
  }
}
