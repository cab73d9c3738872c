/*
 * Builds the new-file request path from the platform's file path, the NewFile page with the
 * request extension, and the string from getQueryString.
 */
package com.ixdaria.backup;

public class NewFileRequest2 extends CdpFileRequest {
    public NewFileRequest2(String hostname, String username, String password,
            String backupSetId, int index, ObcConfig _cfg) {
        super(hostname, username, password, backupSetId, index, _cfg);
    }

    public final String getNewFileUrl() {
        return config.getPlatform().getFilePath() + "NewFile."
                + AppConstants.REQUEST_EXTENSION + getQueryString();
    }
}
