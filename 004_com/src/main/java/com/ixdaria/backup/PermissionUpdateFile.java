/*
 * A server command whose getPermissionPath joins the platform path prefix, "UpdatePermission.",
 * AppConstants.FILE_TAG and getSuffix, in that order. The constructor passes every argument to
 * AbstractServerCommand.
 */
package com.ixdaria.backup;

public class PermissionUpdateFile extends AbstractServerCommand
{
  public PermissionUpdateFile(String clientID, String userId, String srcID, String dataID, int blocks, String type, ObcConfig obcConfig)
  {
    super(clientID, userId, srcID, dataID, blocks, type, obcConfig);
  }

  public String getPermissionPath()
  {
    StringBuffer cdpConfig = new StringBuffer();
    cdpConfig.append(obcConfig.getPlatform().getPathPrefix()).append("UpdatePermission.").append(AppConstants.FILE_TAG);

    return cdpConfig.append(getSuffix()).toString();
  }
}
