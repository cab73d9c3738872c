/*
 * Builds a FileBase from mostly string settings, parsing the block size and first modified time as
 * longs and the zip level as a short. The public constructor passes zero for the four backup and
 * verify limits and delegates to the private one, which hands everything to FileBase in FileBase's
 * own argument order. A value that is not a number makes Short.parseShort or Long.parseLong throw
 * NumberFormatException; for example, a zipLevel of "9x" fails.
 */
package com.ixdaria.obc;

public class ServerInfo2 extends FileBase {

    public ServerInfo2(String name, String layout, String blockSize, String firstMTime,
                       String zipLevel, boolean tempFile,
                       boolean privil, long checkFileSize, int count, int maxZipCount,
                       String server, String uid, String pwd, String proxyServer,
                       String proxyUID, String proxyPwd, String tzfile, String ip, long interval,
                       String lang, String domain, boolean b) {
        this(name, layout, blockSize, firstMTime, zipLevel, tempFile, privil,
             checkFileSize, count, maxZipCount, 0, 0, 0, 0,
             server, uid, pwd, proxyServer, proxyUID, proxyPwd, tzfile, ip, interval, lang, domain, b);
    }

    private ServerInfo2(String name, String layout, String blockSize, String firstMTime,
                        String zipLevel, boolean tempFile,
                        boolean privil, long checkFileSize, int count, int maxZipCount,
                        long backupLimitMin, long backupLimitMax, long verifyLimitMin, long verifyLimitMax,
                        String server, String uid, String pwd, String proxyServer,
                        String proxyUID, String proxyPwd, String tzfile, String ip, long interval,
                        String lang, String domain, boolean b) {
        super(name, Short.parseShort(zipLevel), tempFile, privil, Long.parseLong(blockSize), layout,
              Long.parseLong(firstMTime), backupLimitMin, backupLimitMax, verifyLimitMin, verifyLimitMax,
              checkFileSize, count, maxZipCount,
              server, uid, pwd, proxyServer, proxyUID, proxyPwd, tzfile, ip, interval, lang, domain, b);

    }
}
