/*
 * Request for Cdp file information about one path. Its request path joins the Cdp prefix,
 * "CdpGetFileInfo.", the client extension and the query string built by BackupBlock.
 */
package com.ixdaria.obc;

public class CdpGetFileInfoTask extends BackupBlock
{
  public CdpGetFileInfoTask(String loginName, String password, String backupSetName, String backupJobName, int seq, BackupContext jobContext, String path)
  {
    super(loginName, password, backupSetName, backupJobName, seq, jobContext, path);
  }

  public final String getRequestPath()
  {
    return context.getPaths().getCdpPrefix() + "CdpGetFileInfo." + ClientInfo.extension + buildQueryString();
  }
}
