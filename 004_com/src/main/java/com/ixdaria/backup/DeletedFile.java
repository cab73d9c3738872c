package com.ixdaria.backup;

/**
 * A request of deleted list backup.
 */
public class DeletedFile extends BackupRequest {
	
	public DeletedFile(String host, String user, String key,   
		String path, int sessionId, ObcConfig config)
	{	
		super(host, user, key, path, sessionId, config);		
	}	

   /**
    * Utility method to get the full path
    * of the deleted file record.
    */       
    public final String getDeletedFilePath()
    {
    	// The data path is used as a prefix with no separator added, and the request id follows
    	// FILE_TAG directly.
    	return new StringBuffer()
                .append(ObcConfig2.getInstance().getHomePath())
                .append("DeletedFile.")
                .append(AppConstants.FILE_TAG).toString() + getRequestId();
    }
}
