/*
 * getFilePath joins the platform path prefix, "CdpMovedFile.", AppConstants.FILE_TAG and
 * getSuffix, in that order. The constructor passes every argument to FileOperation.
 */
package com.ixdaria.backup;

public class MovedFileSpec extends FileOperation
{
  public MovedFileSpec(String clientId, String host, String userName, String password, int port, ObcConfig config)
  {
    super(clientId, host, userName, password, port, config);
  }

  public final String getFilePath()
  {
    StringBuffer configFile = new StringBuffer();
    configFile.append(obcConfig.getPlatform().getPathPrefix()).append("CdpMovedFile.").append(AppConstants.FILE_TAG);
    return configFile.append(getSuffix()).toString();
  }
}
