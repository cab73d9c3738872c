/*
 * Server command whose log file lives under the platform's file path, named "UpdatedFile." plus
 * AppConstants.logFileTag plus the file suffix. With AcbPathConfig that is /obs/acb5.5/file/.
 */
package com.ixdaria.backup;

public class UpdatedFileLog extends AbstractServerCommand {
   public UpdatedFileLog(String time, String backupSetId, String rootDirectory, String planId, int i, ObcConfig config) {
      super(time, backupSetId, rootDirectory, planId, i, config);
   }

   public String getLogFileName() {
      StringBuffer buf = new StringBuffer();
      String logDir = buf.append(ObcConfig.getPlatform().getFilePath()).append("UpdatedFile.").append(AppConstants.logFileTag).toString();
      return new StringBuffer().append(logDir).append(this.getFileSuffix()).toString();
   }
}
