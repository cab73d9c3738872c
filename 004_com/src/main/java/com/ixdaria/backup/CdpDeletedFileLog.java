/*
 * Backup request whose log file lives under the platform's file path, named "CdpDeletedFile." plus
 * AppConstants.logFileTag plus this request's file suffix. With AcbPathConfig that is under
 * /obs/acb5.5/file/.
 */
package com.ixdaria.backup;

public class CdpDeletedFileLog extends BackupRequest {
   public CdpDeletedFileLog(String time, String backupSetId, String rootDirectory, String planId, int type, ObcConfig config) {
      super(time, backupSetId, rootDirectory, planId, type, config);
   }

   public final String getLogFileName() {
      StringBuffer buf = new StringBuffer();
      String path = buf.append(ObcConfig.getPlatform().getFilePath()).append("CdpDeletedFile.").append(AppConstants.logFileTag).toString();
      return new StringBuffer().append(path).append(this.getFileSuffix()).toString();
   }
}
