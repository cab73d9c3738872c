/*
 * Log writer for updated-file records, whose file is placed in the context's updated-file log
 * directory.
 */
package com.ixdaria.obc;

public class UpdatedFileLog2 extends BackupBlock
{
    public UpdatedFileLog2(String logDir, String productName, String clientID, String jobID, int currentDeviceSize, BackupContext appContext) {
        super(logDir, productName, clientID, jobID, currentDeviceSize, appContext);
    }

    public String getLogFileName()
    {
        // Name is updated-file log dir + "UpdatedFile." + the shared client log-name segment +
        // buildQueryString().
        return new StringBuffer().append(new StringBuffer().append(context.getInstance().getUpdatedFileLogDir()).append("UpdatedFile.").append(com.ixdaria.obc.ClientInfo.logNameSegment).toString()).append(buildQueryString()).toString();
    }
}
