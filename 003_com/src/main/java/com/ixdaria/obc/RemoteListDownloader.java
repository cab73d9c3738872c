/*
 * Downloads the remote file list for UploadMssqlCmd and loads it into the command's remote tree.
 * Each attempt builds a GetFileListLocalTask and streams the reply through BlockRequestSender and
 * a passthrough wrapper. On success it marks the listing done and logs completion. Failures are
 * logged and retried after a wait until the deadline passes or the command is cancelled. Reaching
 * the deadline without a cancel raises an interrupted-by-system event.
 */
package com.ixdaria.obc;

import java.io.InputStream;

import org.xml.sax.SAXException;

/**
 * This class downloads the file list from the server, retrying until it succeeds,
 * is cancelled or times out.
 */ 
class RemoteListDownloader implements Runnable
{
    private final UploadMssqlCmd owner;
    
    /**
     * Constructor for RemoteListDownloader.
     */    
    RemoteListDownloader(UploadMssqlCmd uploadMssqlCmd)
    {
        owner= uploadMssqlCmd;
    }
    
    /**
     * Download the remote information completely.
     */
    public final void run()
	{    			
		long timeSlept;
		long timeout;
		long toSleep = 5000;	
		
		if( BackupTask.debugEnabled )
		{
			// The deadline is 1 minute in debug mode and 6 hours otherwise, counted from the start
			// of run.
			timeout= System.currentTimeMillis() + 60 * 1000;			
		}
		else
		{
			timeout= System.currentTimeMillis() + 6 * 60 * 60 * 1000;
		}	                    		
		
		timeSlept= 0;
		String msg= owner.messages.getMessage( "BS_START_DOWNLOAD_REMOTE_FILES" );
		owner.events.fireLogInfoEvent( msg );
		
		// This one entry is reused for every progress message in run, with index reset to -1 each
		// time.
		KeyValueEntry keyValueEntry= new KeyValueEntry();
		keyValueEntry.key= msg;
		keyValueEntry.value= "";
		keyValueEntry.index= -1;
		
		owner.events.fireLogBackupEvent( keyValueEntry );
		
		if( UploadMssqlCmd.isCancelled( owner ) )
		{
			return;
		}
			
		while( System.currentTimeMillis() <= timeout )
		{			
			// Cancel is checked before every attempt, so a cancel during a wait ends the loop on
			// the next pass without another download.
			if (UploadMssqlCmd.isCancelled( owner ) )
			{
				return;
			}
		
			try
			{			
				RemoteFileEntry remoteFile = owner.remoteSource.getRemoteFile();					
				
				String name= remoteFile.getName();
				String pathOnSever= remoteFile.getPath();
				
				GetFileListLocalTask localTask= new GetFileListLocalTask
                                (
                                    name, pathOnSever, UploadMssqlCmd.getBackupSet( owner ).getId(),
                                    UploadMssqlCmd.getBackupTime( owner ), 
                                    UploadMssqlCmd.getStatistics( owner ).getSummary(),
                                    owner.remoteSource
                                );
					BlockRequestSender blockRequestSender= new BlockRequestSender(localTask, owner.events);
					InputStream inputStream= blockRequestSender.getBlockStream();
				
					PassthroughInputStream passthroughInputStream= new PassthroughInputStream(inputStream);
					
					try
					{						
						UploadMssqlCmd.getRemoteTree( owner ).load( passthroughInputStream );
						
						// The flag is set only after load returns without throwing, so a failed
						// parse never marks the listing done.
						UploadMssqlCmd.setRemoteListingDone( owner, true );
                        msg= owner.messages.getMessage
                                ( 
                                    "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
                                    owner.messages.getMessage( "BS_START_DOWNLOAD_REMOTE_FILES" ), 
                                    owner.messages.getMessage( "BS_COMPLETE" )
                                );
                        
                        owner.events.fireLogInfoEvent( msg );
                        keyValueEntry.key= msg;
                        keyValueEntry.value= "";
                        keyValueEntry.index= -1;						
                        owner.events.fireLogBackupEvent( keyValueEntry );
                    }
					finally
					{
						// Closing in finally releases the stream whether loading succeeds or
						// throws; an exception then reaches the outer catches and the loop
						// retries.
						if( passthroughInputStream != null )
						{
							passthroughInputStream.close();						
						}
					}					
					
					// A successful load ends run at once, so the timeout event below is never
					// fired.
					return;			
			}      	        
	        catch (SAXException e) 
	        {
	        	// A parse failure triggers the logged, growing wait; a cancel during the
	        	// failure skips the wait.
	        	if (!UploadMssqlCmd.isCancelled( owner ) )
				{
					timeSlept += toSleep;
					
					// Reusing keyValueEntry to construct a message telling the user the current 
					// process is in sleep mode.
					keyValueEntry.key= owner.messages.getMessage( 
							"BS_RETRY_SENDING_BLOCK",
							new Long( toSleep / 1000 ) );
							
					keyValueEntry.value= "";
					keyValueEntry.index= -1;
					
					owner.events.fireLogBackupEvent( keyValueEntry );					
			
					UploadMssqlCmd.getSleeper( owner ).await( toSleep );
					
					// maximum sleep time of 5 minutes
					long maxSleep = 300000;
						
					// Parse failures double the wait up to 5 minutes: 5 s, 10 s, 20 s, 40 s, 80 s,
					// 160 s, then 300 s for every later retry.
					if (toSleep!=maxSleep)
					{
						toSleep *= 2;
						if (toSleep>maxSleep)
							toSleep = maxSleep;
					}
				}				
	        }
	        catch(Exception e)
			{
				// Other failures are logged and wait the current interval before retrying.
				if (!UploadMssqlCmd.isCancelled( owner ) )
				{
					owner.events.fireLogInfoEvent( String.valueOf( e ) );
					
					keyValueEntry.key= owner.messages.getMessage( 
							"BS_RETRY_SENDING_BLOCK",
							new Long( toSleep / 1000 ) );
					keyValueEntry.value= "";
					keyValueEntry.index= -1;
					owner.events.fireLogBackupEvent( keyValueEntry );
					
					// Other failures wait the current interval without growing it, so repeated
					// non-parse errors before any parse failure retry every 5 s.
					UploadMssqlCmd.getSleeper( owner ).await( toSleep );
				}
			}
		}		
		// Reached only after the deadline passes; a cancelled command exits quietly.
		if (!UploadMssqlCmd.isCancelled( owner ))
		{
            owner.events.fireInterruptedBySystemEvent
                    (
                        owner.messages.getMessage( "GET_REMOTE_LIST_ERROR" )
                    );
		}
	}
}
