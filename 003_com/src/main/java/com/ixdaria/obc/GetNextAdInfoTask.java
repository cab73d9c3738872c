/*
 * Builds the server request path that asks for the next ad info for one ad id and user.
 */
package com.ixdaria.obc;

public class GetNextAdInfoTask extends AdTask
{
  private String user;
  private String adId;

  public GetNextAdInfoTask(BackupContext jobContext, String loginName, String password, String id, boolean versionedPath)
  {
    super(loginName, password, jobContext, versionedPath);
    user = loginName;
    adId = id;
  }

  public final String getRequestPath()
  {
    String prefix = "";
    // The versioned form is "/ads/" + the ads version prefix + "5.5" + "/ads/"; otherwise the
    // plain ads prefix is used. In both cases the id and the login name are URL-encoded into the
    // id and u parameters.
    if (useVersionedPath)
    {
      prefix = "/ads/";
      prefix = prefix + context.getPaths().getAdsVersionPrefix() + "5.5" + "/ads/";
    }
    else
    {
      prefix = context.getPaths().getAdsPrefix();
    }
    return prefix + "GetNextAdInfoRqt." + ClientInfo.extension + "?id=" + UrlCodec.encode(adId) + "&u=" + UrlCodec.encode(user);
  }
}
