/*
 * Backup request whose log file lives under the platform's MS SQL path, named "DeletedFile." plus
 * AppConstants.logFileTag plus the file suffix. With AcbPathConfig that is /obs/acb5.5/mssql/.
 */
package com.ixdaria.backup;

public class MssqlDeletedFileLog extends BackupRequest {
   public MssqlDeletedFileLog(String time, String backupSetId, String rootDirectory, String planId, int type, ObcConfig config) {
      super(time, backupSetId, rootDirectory, planId, type, config);
   }

   public final String getLogFileName() {
      StringBuffer buf = new StringBuffer();
      String path = buf.append(ObcConfig.getPlatform().getMssqlPath()).append("DeletedFile.").append(AppConstants.logFileTag).toString();
      return new StringBuffer().append(path).append(this.getFileSuffix()).toString();
   }
}
