package com.ixdaria.obc;

public class CdpGetFileInfoTask extends BackupBlock
{
  public CdpGetFileInfoTask(String s, String s1, String s2, String s3, int i, BackupContext cgJobContext, String s4)
  {
    super(s, s1, s2, s3, i, cgJobContext, s4);
  }

  public final String getRequestPath()
  {
    String s = context.getPaths().getCdpPrefix() + "CdpGetFileInfo." + ClientInfo.extension;
    return s + buildQueryString();
  }
}
