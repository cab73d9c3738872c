package com.ixdaria.obc;

public class GetNextAdInfoTask extends AdTask
{
  private String user;
  private String adId;

  public GetNextAdInfoTask(BackupContext cgJobContext, String s, String s1, String s2, boolean flag)
  {
    super(s, s1, cgJobContext, flag);
    user = s;
    adId = s2;
  }

  public final String getRequestPath()
  {
    String s = "";
    if (useVersionedPath)
    {
      s = "/ads/";
      s = s + context.getPaths().getAdsVersionPrefix() + "5.5" + "/ads/";
    }
    else
    {
      s = context.getPaths().getAdsPrefix();
    }
    String s1 = s + "GetNextAdInfoRqt." + ClientInfo.extension;
    return s1 + "?id=" + UrlCodec.encode(adId) + "&u=" + UrlCodec.encode(user);
  }
}
