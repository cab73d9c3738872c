/*
 * Builds the request path for a copy file under the temporary copy root. It takes the root from
 * the AppContext singleton, then appends CopyFile., the core file suffix and the string from
 * buildQueryString.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.CoreConstants;

public class CopyFileNameRootT
    extends CopyFileBlock
{
  public CopyFileNameRootT(String copyRootName, String origPath, String targetCopyPath, String targetBasePath,
                           int copyRootType, AppContext context)
  {
    super(copyRootName, origPath, targetCopyPath, targetBasePath, copyRootType, context);
  }

  public String getRequestPath()
  {
    String toReturn = AppContext.getInstance().getTempCopyRootPath() + "CopyFile." + CoreConstants.FILE_SUFFIX;
    return toReturn + buildQueryString();
  }
}
