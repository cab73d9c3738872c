/*
 * The constructor hands the user name and password to AdTask and stores the timezone, alias, email
 * and language as named parameters. getRequestPath builds the request URL.
 */
package com.ixdaria.obc;

/**
 * TrialRequest creates a task to get OBC trial account.
 */
public class TrialRequest
    extends AdTask {

  private String userName;

  public TrialRequest(BackupContext bCtx, String userName, String password,
                      String timezone, String alias, String email,
                      String language) {
    super(userName, password, bCtx);
    this.setParameter("TIMEZONE", timezone);
    this.setParameter("ALIAS", alias);
    this.setParameter("EMAIL", email);
    this.setParameter("LANGUAGE", language);
    this.userName = userName;

  }

  public final void setReferralKey(String referralKey) {
    setParameter("ReferralKey", referralKey);
  }

  /**
   * The URL is the server's base URL plus "NewTrial." and the page suffix, with u, ver, os and ip
   * query values each URL-encoded. The other parameters are not placed in this path.
   */
  public final String getRequestPath() {
    StringBuffer buf = new StringBuffer();
    String hr = (context.getServerConfig()).getBaseUrl() + "NewTrial." + LogConstants.pageSuffix;
    buf.append(hr);

    buf.append("?u=");
    buf.append(UrlCodec.encode(userName));

    buf.append("&ver=");
    buf.append(UrlCodec.encode("7.4"));
    buf.append("&os=");
    buf.append(UrlCodec.encode(LogConstants.osName));
    buf.append("&ip=");
    buf.append(UrlCodec.encode(getClientIp()));
    return buf.toString();
  }
}
