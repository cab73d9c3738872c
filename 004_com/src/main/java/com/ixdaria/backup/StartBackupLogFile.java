/*
 * Start-backup log whose file lives under the platform's Oracle database path, named
 * "LogStartBackup." plus AppConstants.logFileTag plus the file suffix. With AcbPathConfig that is
 * /obs/acb5.5/oracledb/.
 */
package com.ixdaria.backup;

public class StartBackupLogFile extends StartBackupLog2 {
   public StartBackupLogFile(String time, String backupSetId, String rootDirectory, String planId, int i, ObcConfig config) {
      super(time, backupSetId, rootDirectory, planId, i, config);
   }

   public final String getLogFileName() {
      StringBuffer buf = new StringBuffer();
      String path = buf.append(ObcConfig.getPlatform().getOracleDbPath()).append("LogStartBackup.").append(AppConstants.logFileTag).toString();
      return new StringBuffer().append(path).append(this.getFileSuffix()).toString();
   }
}
