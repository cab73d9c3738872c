/*
 * A CopyFileBlock whose request goes to CopyFile at the application's URI root instead of under a
 * servlet path, with FILE_SUFFIX as the extension.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.CoreConstants;

public class CopyFileNameRootL
    extends CopyFileBlock
{
  public CopyFileNameRootL(String copyRootName, String origPath, String targetCopyPath, String targetBasePath,
                           int copyRootType, AppContext context)
  {
    super(copyRootName, origPath, targetCopyPath, targetBasePath, copyRootType, context);
  }

  /**
   * The same layout as CopyFileNameRootO, rooted at the server's URI root.
   */
  public String getRequestPath()
  {
    // The root comes from AppContext.getInstance(), not from the context passed to the
    // constructor, so the two must refer to the same setup.
    String toReturn = AppContext.getInstance().getUriRoot() + "CopyFile." + CoreConstants.FILE_SUFFIX;
    return toReturn + buildQueryString();
  }
}
