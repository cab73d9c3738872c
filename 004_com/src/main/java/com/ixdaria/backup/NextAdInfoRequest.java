/*
 * Builds the relative URL that requests the next ad info for a client and user.
 */
package com.ixdaria.backup;

public class NextAdInfoRequest
  extends AbstractRemoteRequest
{
  private String userName;
  private String clientId;

  public NextAdInfoRequest(ObcConfig obcConfig, String userName, String password, String clientId, boolean useRestore)
  {
    super(userName , password, obcConfig, useRestore);
    this.userName = userName;
    this.clientId = clientId;
  }

  public final String getNextAdInfoUrl()
  {
    String path = "";
    // The inherited useAdsServer flag chooses between a path built from the platform product name
    // and the platform's own ads path.
    if (useAdsServer)
    {
      path = "/ads/" + ObcConfig.getPlatform().getProductName() + "5.5" + "/ads/";
    }
    else
    {
      path = ObcConfig.getPlatform().getAdsPath();
    }
    String url = path + "GetNextAdInfoRqt." + AppConstants.REQUEST_EXTENSION + "?id=";
    // Both values are URL-encoded so that characters such as & or spaces cannot break the query
    // string.
    url += UrlCodec.encode(clientId);
    url += "&u=" + UrlCodec.encode(userName);

    return url;
  }
}
