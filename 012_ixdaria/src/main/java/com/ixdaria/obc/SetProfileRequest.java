package com.ixdaria.obc;

/**
 * model encapsulating a profile save request.
 *
 */
public class SetProfileRequest extends ProfileRequest {
  private String profileName;

  /**
   * construct a request to update the profile with new values.
   *
   * @param folder  backup folder information
   * @param profileName  profile to update
   * @param alias  real name to display on screen
   * @param others  any other data to store together with profile
   * @param sendReport   whether send report
   */
  public SetProfileRequest(BackupFolder folder, String profileName,
      String alias, byte[] others, boolean sendReport) {
    super(profileName, alias, folder);

    this.profileName = profileName;

    setData("OTHERS", others);
    setParameter("SEND_REPORT", (sendReport ? "Y" : "N"));
  }

  public final String getProfileUrl() {
    StringBuffer sb = new StringBuffer();

    BackupFolder folder = this.backupFolder;

    sb.append(BackupFolder.getInstance().getServerUrl()).append(
        "SetProfile." + ClientConstants.URL_SUFFIX);

    sb.append("?u=").append(UrlUtil.encode(this.profileName));

    sb.append("&ver=").append(UrlUtil.encode("7.4"));

    sb.append("&os=").append(UrlUtil.encode(ClientConstants.OS_NAME));

    sb.append("&ip=").append(UrlUtil.encode(super.getIpAddress()));

    return sb.toString();
  }
}
