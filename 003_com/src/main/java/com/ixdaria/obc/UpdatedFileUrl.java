/*
 * Builds the URL for an updated-file request: the update base URL, "UpdatedFile." and the client's
 * URL suffix, followed by the inherited query string.
 */
package com.ixdaria.obc;

public class UpdatedFileUrl extends UpdatedFileLog2
{


    public UpdatedFileUrl(String crc, String buildHeader, String a_fileName, String a_targetSetId, int a_year, BackupContext i)
    {
        // All arguments go unchanged to the parent class, which builds the query string from them.
        super(crc, buildHeader, a_fileName, a_targetSetId, a_year, i);
    }


    public final String getLogFileName()
    {
        String prefix = new StringBuffer().append( BackupContext.getConfig().getUpdateUrlBase()).append( "UpdatedFile.").append(ClientInfo.urlSuffix).toString();
        return new StringBuffer().append( prefix).append( buildQueryString()).toString();
    }

}


/* UpdatedFileUrl.java */
