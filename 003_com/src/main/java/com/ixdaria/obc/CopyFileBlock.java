package com.ixdaria.obc;

public class CopyFileBlock extends BackupBlock {
    public CopyFileBlock(String blockId, String str, String str2, String str3, int param, BackupContext user) {
        super(blockId, str, str2, str3, param, user);
    }

    /**
     * The copy-file path, "CopyFile." plus the client suffix, then the block's query string.
     */
    public final String getUrl() {
        return new StringBuffer().append(BackupContext.getUrlConfig().getCopyFilePath()).append("CopyFile.").append(ClientInfo.urlSuffix).append(buildQueryString()).toString();
    }
}
