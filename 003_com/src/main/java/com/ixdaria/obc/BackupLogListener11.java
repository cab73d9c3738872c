/*
 * Relays log events from a backup job to the job's logger and back onto the job's event source as
 * BackupLogEvent objects, and drives notifications, job status and the stop flag. An error sets
 * errorLogged and the status "error". A later resume changes the status to "warning" only while
 * errorLogged is still false, so the order in which error and resume events arrive decides the
 * final status. Timeout, progress, limit, quota and snapshot events are passed to the job's
 * database backup object when one exists.
 */
package com.ixdaria.obc;

// Listens on the various log event categories of a backup job
class BackupLogListener11 extends AbstractLogListener
{
	private final BackupJob owner;
	/**
	 * Set by doLogError and never cleared; volatile, so a resume handled on another thread sees
	 * the latest value.
	 */
	private volatile boolean errorLogged;
	
	BackupLogListener11(BackupJob owner)
	{
		this.owner = owner;
	}
    
	/**
	 * The logger is looked up on each call and may be null; the BackupLogEvent is fired even then.
	 */
	public final void doLogInfo(LogEvent logEvent)
    {
		if (BackupJob.getLogger(owner) != null)
		{
			BackupJob.getLogger(owner).logInfo(logEvent.toString());
		}
		BackupLogEvent backupLogEvent = new BackupLogEvent();
		backupLogEvent.key = logEvent.toString();
		backupLogEvent.value = "";
		backupLogEvent.index = -1;
		owner.event.fireLogBackupEvent(backupLogEvent);    	
    }
      
    public final void doLogWarn(LogEvent logEvent)
    {
        if(BackupJob.getLogger(owner)!=null) BackupJob.getLogger(owner).logWarn(logEvent.toString());        
		BackupLogEvent backupLogEvent = new BackupLogEvent();
		backupLogEvent.key = logEvent.toString();
		backupLogEvent.value = "";
		backupLogEvent.index = -1;
        owner.event.fireLogBackupEvent(backupLogEvent);
        // Unlike info messages, warnings are also sent to the server.
        owner.event.fireLogServerWarnEvent(logEvent.toString());
    }
        
    public final void doLogError(LogEvent logEvent)
    {
    	Object payload = logEvent.getPayload();
    	// An Exception payload supplies its getMessage(), which can be null; any other payload
    	// falls back to the event's string form.
    	String errorMsg = (payload instanceof Exception)
    		? ((Exception)payload).getMessage()
    		: logEvent.toString();

        if(BackupJob.getLogger(owner)!=null) BackupJob.getLogger(owner).logError(errorMsg);
        
		BackupLogEvent backupLogEvent = new BackupLogEvent();
		backupLogEvent.key = errorMsg;
		backupLogEvent.value = "";
		backupLogEvent.index = -1;        
        owner.event.fireLogBackupEvent(backupLogEvent);
        owner.event.fireLogServerErrorEvent(errorMsg);
        // Set before the status change, so a resume handled afterwards leaves "error" in place
        // instead of writing "warning".
        errorLogged = true;
        owner.setStatus(BackupJob.getErrorDir(owner), "error");
    }
        
    public final void onJobPause(LogEvent logEvent)
    {
    	// A pause sends an error notification but does not change the job status. A resume sends a
    	// warning and sets the status to warning unless an error has been logged.
    	BackupDestination destination = owner.context.getDestination();
        String dstSrvAddr = destination.getHost();
    	String dstPath = destination.getRootPath();
    	
    	String msg = logEvent.toString();

        new ErrorNotifier(
        		dstSrvAddr,
        		dstPath,
        		BackupJob.getBackupSet(owner).getName(),
        		BackupJob.getBackupDateText(owner),
        		msg,
        		owner.context).notifyError(owner.event);   	
    }
        
    public final void onJobResume(LogEvent logEvent)
    {
    	BackupDestination destination = owner.context.getDestination();
        String dstSrvAddr = destination.getHost();
    	String dstPath = destination.getRootPath();

        String msg = logEvent.toString();

        new WarningNotifier(
        		dstSrvAddr,
        		dstPath,
        		BackupJob.getBackupSet(owner).getName(),
        		BackupJob.getBackupDateText(owner),
        		msg,
        		owner.context).notifyWarning(owner.event);

        if (!errorLogged) owner.setStatus(BackupJob.getErrorDir(owner), "warning");        
    }
    
    public final void onJobSkip(LogEvent logEvent)
    {
    	BackupDestination destination = owner.context.getDestination();
        String dstSrvAddr = destination.getHost();
    	String dstPath = destination.getRootPath();

    	String msg = logEvent.toString();

        InfoNotifier infoNotifier = new InfoNotifier(
        		dstSrvAddr,
        		dstPath,
        		BackupJob.getBackupSet(owner).getName(),
        		BackupJob.getBackupDateText(owner),
        		msg,
        		owner.context);
        infoNotifier.notifyInfo(owner.event);
    }
    
    public final void onFileStart(LogEvent logEvent)
    {
    	// The start, end, skip and error events for a file each set the stopped flag to true, and
    	// none of them reads the event.
    	BackupJob.setStopped(owner, true);
    }
    
    public final void onFileEnd(LogEvent logEvent)
    {
    	BackupJob.setStopped(owner, true);
    }
    
    public final void onFileSkip(LogEvent logEvent)
    {
    	BackupJob.setStopped(owner, true);
    }
    
    public final void onFileError(LogEvent logEvent)
    {
    	BackupJob.setStopped(owner, true);
    }
    
    public final void onTimeout(LogEvent logEvent)
    {
    	// Each database-related event is dropped when the job has no database backup object.
    	if (BackupJob.getDbBackup(owner) != null)
    	{
    		String message = logEvent.toString();

        	BackupJob.getDbBackup(owner).reportTimeout(message);
    	}
    }
    
    public final void onProgress(LogEvent logEvent)
    {
    	if (BackupJob.getDbBackup(owner) != null)
    	{
    		String message = logEvent.toString();

    		BackupJob.getDbBackup(owner).reportProgress(message);
    	}
    }
    
    public final void onLimit(LogEvent logEvent)
    {
		if (BackupJob.getDbBackup(owner) != null)
		{
			String message = logEvent.toString();
				
	    	BackupJob.getDbBackup(owner).reportLimit(message);
		}
    }

	public final void onQuota(LogEvent logEvent)
	{
		if (BackupJob.getDbBackup(owner) != null)
		{
			String message = logEvent.toString();
		
			BackupJob.getDbBackup(owner).reportQuota(message);
		}
	}
	
	public final void onSnapshot(LogEvent logEvent)
	{
		if (BackupJob.getDbBackup(owner) != null)
		{
			String message = logEvent.toString();
				
			BackupJob.getDbBackup(owner).reportSnapshot(message);
		}
	}
}
