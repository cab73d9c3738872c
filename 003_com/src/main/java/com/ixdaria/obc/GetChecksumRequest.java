/*
 * Backup request for a checksum: it passes its arguments to BackupBlock, sends the session name as
 * OTHERS, and builds its path from the backup prefix, "GetChecksum.", the extension and the query
 * string.
 */
package com.ixdaria.obc;

public class GetChecksumRequest
        extends BackupBlock {

    public GetChecksumRequest(String host, String userName, String publicKey, String verificationKey, String sessionName, int logno, BackupContext context, String checksumType) {
        super(host, userName, publicKey, verificationKey, logno, context);
        setParameter("OTHERS", sessionName);
        // Only type "I" adds CHECKSUM=LAST; any other type, including null, sends no CHECKSUM
        // parameter.
        if("I".equals(checksumType)) {
            setParameter("CHECKSUM", "LAST");
        }
    }

    public final String getRequestPath() {
        return (new StringBuffer()).append(BackupContext.getPaths().getBackupPrefix()).append("GetChecksum.").append(LogConstants.EXTENSION).append(buildQueryString()).toString();
    }
}
