/*
 * Builds the reset-password page URL on the platform's password base URL, with the URL-encoded
 * user id as "u" and the fixed value "3.3" as "ver".
 */
package com.ixdaria.backup;

public class ResetPasswordUrl
  extends AbstractRemoteRequest
{
  private String userId;
  
  public ResetPasswordUrl(ObcConfig config, String userId)
  {
    super(config);
    
    this.userId = userId;
  }
  
  public final String getRequestUrl()
  {
    StringBuffer urlBuffer = new StringBuffer();
    return urlBuffer.append(ObcConfig.getPlatform().getPasswordBaseUrl()).append("ResetPassword.").append(AppConstants.PAGE_EXTENSION).append("?u=").append(UrlCodec.encode(this.userId)).append("&ver=").append(UrlCodec.encode("3.3")).toString();
  }
}
