/*
 * Builds the request path for logging an error: the platform's log prefix, then "LogError." and
 * the session extension, followed by the query string the base class forms from the login, backup
 * set, source and message.
 */
package com.ixdaria.backup;

public class LogErrorRequest extends AbstractLogCommand {
  public LogErrorRequest(String loginName, String password, String backupSetId, String source, String message, ObcConfig config) {
    super(loginName, password, backupSetId, source, message, config);
  }

  public final String getRequestPath() {
    String path = new StringBuffer().append(this.config.getPlatform().getLogPrefix()).append("LogError.").append(SessionConstants.EXTENSION).toString(); // $NON-NLS-1$
    path = new StringBuffer().append(path).append(this.getQueryString()).toString();
    return path;
  }
}
