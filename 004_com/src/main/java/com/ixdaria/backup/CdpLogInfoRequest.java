/*
 * Builds the CDP log-info file name under the platform log directory and interprets the server's
 * reply to that request. Only the first reply line is read, matched against a fixed success reply
 * and a missing-user reply, and any other line or read failure is reported as a server error
 * event.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CdpLogInfoRequest extends BaseInfoLogEntry
{
    public CdpLogInfoRequest(String host, String userName, String pwd, String clnHome, String backupSet, ObcConfig config) {
      super(host, userName, pwd, clnHome, backupSet, config);
    }

    public final String getLogFileName() {
      return ObcConfig.getPlatform().getLogDir() + "CdpLogInfo." + LogFileNames.NAME_PART + getFileSuffix();
    }

    public final void handleServerReply(BackupSetEvent event) {
      try {
        InputStream is = getResponseStream();
        BufferedReader reader = null;
        String msg;
        try {
          reader = new BufferedReader(new InputStreamReader(is));
          // Only the first line is read; an empty stream gives null, which matches neither literal
          // and so reaches the error branch.
          msg = reader.readLine();
        }
        finally {
          // The finally closes the stream even when readLine throws; that IOException then reaches
          // the outer catch.
          is.close();
        }

        if ("<Reply><OK/></Reply>".equals(msg))
          return;
        else if ("<ROOT><USER ERROR=\"USER_NOT_EXIST\"/></ROOT>".equals(msg)) {
          // A missing user stops the backup set through a delete-user event rather than logging an
          // error.
          event.fireStopByDeleteUserEvent("");
          return;
        }

        event.fireLogErrorEvent(ObcConfig.getRes().getMessage("BS_LOG_SERVER_ERROR", msg));
      }
      catch (IOException ie) {
        event.fireLogErrorEvent(ObcConfig.getRes().getMessage("BS_LOG_SERVER_ERROR", ie.getMessage()));
      }
    }
  }
