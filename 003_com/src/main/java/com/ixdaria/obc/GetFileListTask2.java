package com.ixdaria.obc;

public class GetFileListTask2 extends FileListRequest
{
  public GetFileListTask2(String paramString1, String paramString2, String paramString3, String paramString4, int paramInt, BackupContext paramBackupContext)
  {
    super(paramString1, paramString2, paramString3, paramString4, paramInt, paramBackupContext);
  }

  public final String getRequestPath()
  {
    String str = this.context.getPaths().getFileListPrefix() + "GetFileList." + ClientInfo.extension;
    return str + buildQueryString();
  }
}
