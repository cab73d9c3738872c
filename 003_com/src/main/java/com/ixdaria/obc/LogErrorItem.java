/*
 * Request that sends a log text to the server under the default directory and reads back a
 * one-line reply, reporting anything other than an OK reply as a local error event.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LogErrorItem extends BackupBlock {
  public LogErrorItem(String serverAddress, String userName, String backupSetPath, String backupDate, String logText, BackupContext context) {
    super(serverAddress, userName, backupSetPath, backupDate, logText, context);
  }
  
  public String getRequestPath() {
    return (new StringBuffer()).append(this.context.getPaths().getDefaultDir()).append("LogError").append('.').append(LogConstants.logBaseName).append(buildQueryString()).toString();
  }
  
  public void readServerReply(BackupSetEvent event) {
    try {
      // Only the first line is read, and the stream is closed in finally before the reply is
      // checked, even when readLine throws.
      InputStream inputStream = openStream();
      String reply;
      try {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        reply = bufferedReader.readLine();
      } finally {
        inputStream.close();
      } 
      // The comparison is exact, so any other text counts as a server error, including null from
      // an empty reply.
      if (!"<Reply><OK/></Reply>".equals(reply))
        event.fireLogLocalErrorEvent(BackupContext.getMessages().getMessage("BS_LOG_SERVER_ERROR", reply)); 
    } catch (IOException ioException) {
      // Failures from opening, reading or closing the stream are logged with the same message key.
      event.fireLogLocalErrorEvent(BackupContext.getMessages().getMessage("BS_LOG_SERVER_ERROR", ioException.getMessage()));
    } 
  }
}
