/*
 * Runs an Oracle database or log backup through a ClassCheck helper built from the backup set's
 * database host, service name, port and login, plus the working directory and run time. postBackup
 * picks the database or log path from jobName and closes the helper afterwards. startDataTransfer
 * registers the run with the server through a start RPC and treats any reply other than the OK
 * line as an interruption. shouldBackup allows the run only when the client is licensed and the
 * Oracle module is enabled.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class OracleBackupTask extends BackupTask {
    private ClassCheck oracleLogic;

    public OracleBackupTask(BackupContext context, String backupSetName, String timestamp,
                            String backupType, BackupSetEvent event) throws SQLException {
        super(context, backupSetName, timestamp, backupType, event);
        String usrName = backupSet.getDbUserName();
        String passWord = backupSet.getDbPassword();
        String server = backupSet.getDbHost();
        String serviceName = backupSet.getDbServiceName();
        String port = backupSet.getDbPort();
        String tmpDir = workingDirectory.getAbsolutePath();
        // The helper is opened here in the constructor, and postBackup closes it in its finally
        // block.
        oracleLogic = new ClassCheck(
            context, server, serviceName, port, usrName, passWord, tmpDir, timestampMillis);
    }

    protected void postBackup() {
        int openTimeOut = backupSet.getOpenTimeout();
        try {
            try {
                // Any jobName other than "DATABASE" or "LOG" does no backup work, but the helper
                // is still closed.
                if ("DATABASE".equals(jobName)) {
                    Collection listRule = oracleLogic.getItemNames();
                    // Starts with every selected path; each path that names a database item is
                    // removed below, so what reaches backupDatabase is only the selected paths
                    // that are not database items.
                    ArrayList listSetFile = new ArrayList();
                    listSetFile.addAll(backupSet.getSelectedPaths());
                    Iterator iter = listRule.iterator();
                    while (iter.hasNext()) {
                        String temp = (String) iter.next();
                        StringBuffer buffer = new StringBuffer();
                        // An item "ORCL" becomes "Oracle Database Server" + separator + "ORCL"; if
                        // that path is selected it stays in listRule and leaves listSetFile,
                        // otherwise iter.remove drops it from the collection returned by
                        // getItemNames, which must therefore support removal.
                        buffer.append("Oracle Database Server")
                          .append(File.separator)
                          .append(temp);
                        if (!backupSet.isSelected(buffer.toString())) {
                            iter.remove();
                        }
                        else {
                            listSetFile.remove(buffer.toString());
                        }
                    }
                    oracleLogic.backupDatabase(event, listRule, openTimeOut, listSetFile);
                }
                else if ("LOG".equals(jobName)) {
                    oracleLogic.backupLogs(event, openTimeOut);
                }
            }
            finally {
                // Runs whether or not the backup threw, so the helper is closed before any error
                // is reported.
                oracleLogic.close();
            }
        }
        catch (OracleBackupException le) {
        }
        catch (Exception e) {
            // Reached for every exception except OracleBackupException, which is caught above
            // without firing any event.
            event.fireLogErrorEvent(e.getMessage());
            event.fireLogLocalErrorEvent(e.getMessage());
        }
    }

    protected void startDataTransfer() {
        // If the backup is aborted, just return.
        if (failed) {
            return;
        }
        try {
            ClientCredentials authenticator = context.getCredentials();
            String userName = authenticator.getUserName();
            String encpwd = authenticator.getEncodedPassword();

            com.ixdaria.obc.core.bset.rpc.OracleLogStartRpc request = new com.ixdaria.obc.core.bset.rpc.OracleLogStartRpc(
              userName, encpwd, backupSet.getId(), this.timestamp, getBackupMode(), backupLog.getLogName(), context);
            InputStream inputStream = request.send();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                try {
                    String buffer = reader.readLine();
                    // The same reply check as the other start RPCs; a null first line also fails.
                    if (!"<Reply><OK/></Reply>".equals(buffer)) {
                        throw new Exception(buffer);
                    }
                }
                finally {
                    reader.close();
                }
            }
            finally {
                inputStream.close();
            }
        }
        catch (Exception e) {
            String message = resource.getMessage("BS_LOG_START_ERROR", e.getMessage());
            event.fireInterruptedBySystemEvent(message);
        }
    }

    protected boolean shouldBackup() {
        // Both the license and the Oracle module flag must be set.
        return (context.isLicensed() && context.getSettings().isOracleModuleEnabled());
    }
}
