/*
 * A start-backup log request sent to the platform's log base URL. buildRequestUrl joins
 * getLogBaseUrl, "LogStartBackup." and SERVLET_PATH, then appends getQueryString(); the
 * constructor passes its six arguments straight through.
 */
package com.ixdaria.backup;

public class LogStartBackupTask2 extends StartBackupLog2
{
    public LogStartBackupTask2(String firstArg, String secondArg, String thirdArg, String fourthArg, int code, ObcConfig config)
    {
        super(firstArg, secondArg, thirdArg, fourthArg, code, config);
    }

    public final String buildRequestUrl()
    {
        StringBuffer buffer;

        String url = (buffer = new StringBuffer()).append(ObcConfig.getPlatform().getLogBaseUrl()).append("LogStartBackup.").append(AppConstants.SERVLET_PATH).toString();
        return new StringBuffer().append(url).append(this.getQueryString()).toString();
    }
}
