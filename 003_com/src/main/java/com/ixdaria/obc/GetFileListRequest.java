package com.ixdaria.obc;

/**
 * <code>GetFileListRequest</code> class is used to retrieve the file list of specified backup
 * version.
 */
public class GetFileListRequest extends FileListRequest
{
  /**
   * Constructor method of the class.
   * 
   * @param serverAddress address of ObStat server.
   * @param name user name of backup account.
   * @param password password of backup account.
   * @param seed the seed entry of server.
   * @param port port number of ObStat server.
   * @param backupSetName name of current backup set.
   * @param passkey encryption key of current backup set.
   * @param context backup context of current Client Agent application.
   */
  public GetFileListRequest(String serverAddress, String name, String password,
      String seed, int port, String backupSetName, String passkey,
      BackupContext context)
  {
    // All arguments are passed unchanged.
    super(serverAddress, name, password, seed, port, backupSetName, passkey,
        context);
  }

  /**
   * Builds the request URL.
   *
   * @return the request URL including the query string.
   */
  public final String buildRequestUrl()
  {
    // Builds path + "GetFileList." + page extension + query string. No separator is added, so the
    // file-list path must already end with one.
    StringBuffer returnVal = new StringBuffer();
    returnVal.append(context.getServerPaths().getFileListPath());
    returnVal.append("GetFileList.");
    returnVal.append(ClientInfo.pageExtension);
    returnVal.append(buildQueryString());
    return returnVal.toString();
  }
}
