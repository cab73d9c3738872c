/*
 * Builds a server request that carries profile content under OTHERS and a SEND_REPORT flag of Y or
 * N. Its URL is the SetProfile page plus query parameters.
 */
package com.ixdaria.obc;

/**
 * This request sends a backup profile to the SetProfile page of the server.
 */
public class SetProfileRequest extends AdTask
{
  private String profileName;
  
  public SetProfileRequest(BackupContext context, String name, String password, byte[] content, boolean sendAlert)
  {
    super(name, password, context);
    profileName = name;
    putBytes("OTHERS", content);
    putParam("SEND_REPORT", sendAlert ? "Y" : "N");
  }

  public final String getRequestPath()
  {
    StringBuffer path = new StringBuffer();
    // The base URL comes from BackupContext.getDefault(), not from the context passed to the
    // constructor.
    path.append(BackupContext.getDefault().getBaseUrl());
    path.append("SetProfile.");
    path.append(ClientInfo.PAGE_EXTENSION);

    final String APPEND = "&";
    StringBuffer param = new StringBuffer();
    // Only the first parameter uses ?; the rest are joined with &, and each value is URL-encoded.
    param.append("?u=").append(UrlCodec.encode(profileName));
    param.append(APPEND).append("ver=").append(UrlCodec.encode("7.4"));
    param.append(APPEND).append("os=").append(UrlCodec.encode(ClientInfo.OS_NAME));
    param.append(APPEND).append("ip=").append(UrlCodec.encode(this.getClientIp()));

    return path.toString() + param.toString();
  }
}
