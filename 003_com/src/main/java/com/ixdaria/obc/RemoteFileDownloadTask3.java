/*
 * Fetches the remote file list for a job's backup set and loads it into the job's remote tree,
 * logging the start and the completion. Each attempt builds a GetFileListTask2 from the context's
 * host and port, reads its block stream and parses it; success marks the remote side complete and
 * returns. Parse failures wait with a doubling interval, other failures wait without doubling, and
 * attempts go on until the deadline passes or the job stops. If the deadline passes while the job
 * still runs, an interrupted-by-system event reports the failure.
 */
package com.ixdaria.obc;

import java.io.InputStream;

import org.xml.sax.SAXException;

/**
 * The <code>RemoteFileDownloadTask3</code> downloads the remote file list and
 * loads it into the remote tree of the backup job, retrying until a timeout
 * is reached.
 */
class RemoteFileDownloadTask3 implements Runnable
{
  private final ShadowProtectBackup job;

  RemoteFileDownloadTask3(ShadowProtectBackup job)
  {
    this.job = job;
  }

  public final void run()
  {
    long start = 0L;
    long retryInterval = 5000L;
    // The deadline is 1 minute from now in debug mode, otherwise 6 hours.
    long timeout = BackupTask.debugEnabled ? (System.currentTimeMillis() + 1 * 60 * 1000L) : (System.currentTimeMillis() + 6 * 60 * 60 * 1000L);

    BackupLogEvent logEvent;
    String msgStartDownloadRemoteFile = null;
    {
      msgStartDownloadRemoteFile = job.resources.getMessage("BS_START_DOWNLOAD_REMOTE_FILES");
      job.events.fireLogInfoEvent(msgStartDownloadRemoteFile);
      logEvent = new BackupLogEvent();
      logEvent.key = msgStartDownloadRemoteFile;
      logEvent.value = "";
      logEvent.index = -1;
      job.events.fireLogBackupEvent(logEvent);
    }
    
    if (job.isStopped())
    	return;
    	
    while (System.currentTimeMillis() <= timeout)
    {
    	// Checked before every attempt, so a stopped job ends without sending another request or
    	// firing more events.
    	if (job.isStopped())
    		return;
      try
      {
    	  BackupContext context = job.context;
        
        BackupSet bset = context.getBackupSet();
        String host = bset.getHost();
        String port = bset.getPort();
        GetFileListTask2 listTask = new GetFileListTask2(host, port, job.getBackupSet().getId(), job.getSessionId(), 
                                            job.getOptions().getFilters(), job.context);

        InputStream source = new BlockRequestSender(listTask, job.events).getBlockStream();        
        InputStream input = new PassthroughInputStream(source);
        try
        {
          job.getRemoteTree().load(input);
          // Not reached when load throws, so the flag is set only after the whole stream has
          // parsed.
          job.setRemoteComplete(true);
          
          {
            String msg = job.resources.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
                                                      job.resources.getMessage("BS_START_DOWNLOAD_REMOTE_FILES"),
                                                      job.resources.getMessage("BS_COMPLETE"));   
            job.events.fireLogInfoEvent(msg);
            logEvent.key = msg;
            logEvent.value = "";
            logEvent.index = -1;
            job.events.fireLogBackupEvent(logEvent);
          }
        }
        finally
        {
          // Closing in finally also releases the stream when parsing throws; that exception then
          // reaches the retry handlers below.
          if (input != null)
            input.close();
        }
        
        return;    
      }
      catch (SAXException se)
      {
        if (!job.isStopped())
        {
          logEvent.key = job.resources.getMessage("BS_RETRY_SENDING_BLOCK", new Long(retryInterval / 1000));
          logEvent.value = "";
          logEvent.index = -1;
          job.events.fireLogBackupEvent(logEvent);
          job.getLock().waitFor(retryInterval);
          start += retryInterval;
          // The wait doubles after each parse failure: 5, 10, 20, 40, 80, 160 s, then 320 s is
          // capped to 300 s. Other exceptions wait the current interval without doubling it.
          if (retryInterval != 300000L)
          {
            retryInterval *= 2;
            if (retryInterval > 300000L)
              retryInterval = 300000L;
          }
        }
      }
      catch (Exception e)
      {
        // Log the cause and wait before sending the next request.
        if (!job.isStopped())
        {
          job.events.fireLogInfoEvent(e.toString());
          job.getLock().waitFor(retryInterval);
        }
      }
    }
    
    // Reached only once the deadline has passed; a stop during the last wait suppresses the error
    // event.
    if (job.isStopped())
    	return;
    else
    	job.events.fireInterruptedBySystemEvent(job.resources.getMessage("GET_REMOTE_LIST_ERROR")); 
  }
}
