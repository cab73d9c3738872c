/*
 * Sends a purge request for one user's backup set and checks the one-line reply. getPurgeUrl joins
 * a fixed path with the URL-encoded user and backup set ID. sendPurgeRequest pauses, reads the
 * reply through openInputStream, and logs an error event if the reply is not the OK reply. It
 * retries once after an IOException, and a second IOException becomes a plain Exception.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.net.UrlUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PurgeBackupFilesRequest extends AbstractRemoteRequest
{
    private String user = null;
    private String backupSetId = null;

    /**
     * PurgeBackupFilesRequest constructor.
     */
    public PurgeBackupFilesRequest(String aUser, String aPassword, String aBackupSetId, String aEncryptionKey, String aSharedSecret, ObcConfig aObcConfig)
    {
        // Passes an empty shared user ID.
        this(aUser, aPassword, aBackupSetId, "", aEncryptionKey, aSharedSecret, aObcConfig);
    }
    
    public PurgeBackupFilesRequest(String aUser, String aPassword, String aBackupSetId, String aSharedUserId, String aEncryptionKey, String aSharedSecret, ObcConfig aObcConfig)
    {
        super(aUser, aPassword, aEncryptionKey, aSharedSecret, aBackupSetId, aSharedUserId, aObcConfig);
        // The user and set ID are kept here because getQueryString builds the URL from them.
        this.user = aUser;
        this.backupSetId = aBackupSetId;
    }

    public final String getPurgeUrl()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("/obs/debug/bfs/purge.do").append(getQueryString());
        return sb.toString();
    }

    /**
     * Builds the query string naming the user and the backup set.
     */
    protected final String getQueryString()
    {
        StringBuffer sb = new StringBuffer();
        // Both values are URL-encoded, so spaces or '&' in them cannot break the query.
        sb.append("?user=").append(UrlUtil.encode(this.user)).append("&backupSetID=").append(UrlUtil.encode(this.backupSetId));
        return sb.toString();
    }

    /** 
     * Sends the backup file purge request, retrying once on an I/O error.
     */
    public final void sendPurgeRequest(BackupSetEvent aEvent) throws Exception
    {
        // wait briefly before sending the request
        PauseGate pgWaitAFew = new PauseGate();
        pgWaitAFew.await(500);
        
        try
        {
            InputStream inStream = openInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
            try
            {
                // Only the first line is checked; an empty reply gives null, which does not match
                // and is logged as a server error.
                String sReply = reader.readLine();
                if (!"<Reply><OK/></Reply>".equals(sReply))
                    aEvent.fireLogErrorEvent(ObcConfig.getRes().getMessage("BS_LOG_SERVER_ERROR",sReply));
            }
            finally
            {
                // Closing in finally releases the stream even if logging the error throws.
                reader.close();
            }
        }
        catch (IOException ioe)
        {
            // retry the request once
            try
            {
                // The retry repeats the first attempt exactly; exceptions other than IOException
                // are not retried.
                InputStream inStream = openInputStream(); 
                BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
                try
                {
                    String sReply = reader.readLine();
                    if (!"<Reply><OK/></Reply>".equals(sReply))
                        aEvent.fireLogErrorEvent(ObcConfig.getRes().getMessage("BS_LOG_SERVER_ERROR",sReply));
                }
                finally
                {
                    reader.close();
                }
            }
            catch (IOException e)
            {
                // Only the second failure's message is reported; the first IOException is dropped.
                String msg = ObcConfig.getRes().getMessage("BS_LOG_SERVER_ERROR", e.getMessage());
                throw new Exception(msg);
            }
        }
    }
}
