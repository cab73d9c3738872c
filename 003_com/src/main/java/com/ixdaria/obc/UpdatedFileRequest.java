package com.ixdaria.obc;

/**
 * <code>UpdatedFileRequest</code> class is used to retrieve the information of updated files in
 * server file system.
 */
public class UpdatedFileRequest extends UpdatedFileLog2
{
  /**
   * Constructor method of the class.
   * 
   * @param serverAddress address of ObStat server.
   * @param name user name of backup account.
   * @param password password of backup account.
   * @param seed the seed entry of server.
   * @param port port number of ObStat server.
   * @param context reference to backup context of current Client Agent application.
   */
  public UpdatedFileRequest(String serverAddress, String name,
      String password, String seed, int port, BackupContext context)
  {
    super(serverAddress, name, password, seed, port, context);
  }

  /**
   * Builds the request URL.
   * 
   * @return the request URL including the query string.
   */
  public final String buildRequestUrl()
  {
    // Builds path + "UpdatedFile." + page extension + query string. The path must end with a
    // separator because none is added.
    StringBuffer returnVal = new StringBuffer();
    returnVal.append(context.getServerPaths().getUpdatedFilePath());
    returnVal.append("UpdatedFile.");
    returnVal.append(ClientInfo.pageExtension);
    returnVal.append(buildQueryString());
    return returnVal.toString();
  }
}
