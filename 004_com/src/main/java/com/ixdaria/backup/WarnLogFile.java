/*
 * Warning log whose file lives under the platform's MySQL path, named "LogWarn." plus
 * AppConstants.logFileTag plus the file suffix. With AcbPathConfig that is /obs/acb5.5/mysql/.
 */
package com.ixdaria.backup;

public class WarnLogFile extends LogWarnRequest {
   public WarnLogFile(String time, String backupSetId, String rootDirectory, String planId, String level, ObcConfig config) {
      super(time, backupSetId, rootDirectory, planId, level, config);
   }

   public final String getLogFileName() {
      StringBuffer buf = new StringBuffer();
      String logDir = buf.append(ObcConfig.getPlatform().getMysqlPath()).append("LogWarn.").append(AppConstants.logFileTag).toString();
      return new StringBuffer().append(logDir).append(this.getFileSuffix()).toString();
   }
}
