/*
 * Copy-file request block whose int sequence is widened to the long SEQ. getUrl joins the
 * configured copy-file path, "CopyFile.", the client URL suffix and the query string.
 */
package com.ixdaria.obc;

public class CopyFileBlock extends BackupBlock {
    public CopyFileBlock(String loginName, String password, String backupSetName, String backupJobName, int seq, BackupContext user) {
        super(loginName, password, backupSetName, backupJobName, seq, user);
    }

    public final String getUrl() {
        return new StringBuffer().append(BackupContext.getUrlConfig().getCopyFilePath()).append("CopyFile.").append(ClientInfo.urlSuffix).append(buildQueryString()).toString();
    }
}
