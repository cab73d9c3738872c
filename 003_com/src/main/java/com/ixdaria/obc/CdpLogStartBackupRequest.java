package com.ixdaria.obc;

/**
 * Request sent by the client to log the start of a CDP backup.
 */
public class CdpLogStartBackupRequest extends LogStartBackupRequest
{
  /**
   * Constructor method of class.
   * 
   * @param serverAddress ObStat server address.
   * @param name user name of backup account.
   * @param password password of user account for login ObStat server.
   * @param seed name of seed string used for ObStat client side system.
   * @param port port for connection to ObStat server.
   * @param context reference to backup context.
   */
  public CdpLogStartBackupRequest(String serverAddress, String name, String password, String seed, int port,
                               BackupContext context)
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
   // Builds CDP log path + "CdpLogStartBackup." + page extension + query string. The path must end
   // with a separator because none is added.
   StringBuffer returnVal = new StringBuffer();
   returnVal.append(super.context.getServerPaths().getCdpLogPath());
   returnVal.append("CdpLogStartBackup.");
   returnVal.append(ClientInfo.pageExtension);
   returnVal.append(buildQueryString());
   return returnVal.toString();
  }
}
