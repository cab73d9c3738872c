/*
 * Moved-file request whose file name is the moved-file prefix, "MovedFile.", the log extension and
 * the query string.
 */
package com.ixdaria.obc;

public class MovedFileRequest
        extends MovedFileRecord2 {

    public MovedFileRequest(String host, String userName, String password, String source, int readTimeout, BackupContext context) {
        super(host, userName, password, source, readTimeout, context);
    }

    public final String buildFileName() {
        return (new StringBuffer()).append(BackupContext.getPaths().getMovedFilePrefix()).append("MovedFile.").append(LogConstants.EXTENSION).append(buildQueryString()).toString();
    }
}
