package com.ixdaria.obc;

/**
 * <code>DeletedFileRequest</code> class is used to retrieve the information of deleted files in
 * server file system.
 */
public class DeletedFileRequest extends DeletedFileTask
{

  /**
   * Constructor method of the class.
   *
   * @param serverAddress address of ObStat server.
   * @param name user name of backup account.
   * @param password password of backup account.
   * @param seed the seed entry of server.
   * @param port port number of ObStat server.
   * @param context context of ObC.
   */
  public DeletedFileRequest(String serverAddress, String name, String password, String seed, int port, BackupContext context)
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
    // Builds path + "DeletedFile." + page extension + query string. The path must end with a
    // separator because none is added.
    StringBuffer returnVal = new StringBuffer();
    returnVal.append(context.getServerPaths().getDeletedFilePath());
    returnVal.append("DeletedFile.");
    returnVal.append(ClientInfo.pageExtension);
    returnVal.append(buildQueryString());
    return returnVal.toString();
  }
}
