package com.ixdaria.obc;

import com.ixdaria.afc.vmware.VMwareBackupManager;
import com.ixdaria.afc.vmware.VmGate;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import com.ixdaria.backup.CancelCheck;

/**
 *         File saver thread for copying files from VMWare host to local storage
 */
public class RemoteCopyTask
    implements Runnable
{
    public RemoteCopyTask(VmwareHypervisor session0, VMwareVmBackupTask context0, RemoteAccess connection0, 
    		                    String sourcePath0, String targetPath0, List filePaths0, List copiedList0, 
    		                    HypervisorOptions options0, CancelCheck retryPolicy0)
    {
        
    	mutex = new Object();
    	
        session = session0;
        context = context0;
        connection = connection0;
        sourcePath = sourcePath0;
        targetPath = targetPath0;
        filePaths = filePaths0;
        copiedList = copiedList0;
        running = true;
        error = null;
        options = options0;
        retryPolicy = retryPolicy0;
    }
    
    /**
     * Wakes at least every 1.5 s and swallows interrupts. Returns once more than threshold files
     * are recorded, or once the task stops running. For example, threshold 2 returns at the third
     * entry.
     */
    public void waitForCopied(int threshold)
    {
    	int count;
    	do
    	{
    		synchronized(mutex)
    		{    	  
		        try
		        {   
		            mutex.wait(1500L);
		        }
		        catch(InterruptedException ie) { }
	            
		        if(!running) return;
		        
		        count = copiedList.size(); 	

    		}
    	} while(count <= threshold);
    }

    public Exception getError()
    {
        return error;
    }
    
    public List getCopiedFiles()
    {
        return copiedList;
    }
    
    public void run()
    {
        try {
        	
		    // running is set again here, so a task that has already finished can be run again.
		    synchronized(mutex)
		    {
		        running = true;
		    }
		    
            // Earlier entries are held aside and copiedList starts empty. They are merged back
            // before the first skip check, so the first file is skipped too if already copied.
            List copiedBuffer = new ArrayList(copiedList.size());
            copiedBuffer.addAll(copiedList);
            synchronized(mutex)
            {
                copiedList.clear();
            }

            // The held entries are merged back before the first file, so files recorded by an
            // earlier run are skipped, and kept even when there is no file to copy.
            if (copiedBuffer.size() > 0)
            {
                synchronized(mutex)
                {
                    copiedList.addAll(copiedBuffer);
                }
                copiedBuffer.clear();
            }

            for(int i = 0; i < filePaths.size(); i++)
            {
                String vmFilePath = (String)filePaths.get(i);
                // The list holds the source path, not the possibly suffixed target name, so this
                // matches the filePaths entries.
                if(copiedList.contains(vmFilePath))
                    continue;
                
                try
                {
                    String fileName = StringUtil.splitPostfix(vmFilePath);
                    // a clashing file name gets a suffix derived from the full path
                    if (context.isDuplicateName(vmFilePath)) 
                    {
                    	fileName += ("." + VMwareSizeUtil.digestHex(vmFilePath));
                    }

                    copyWithRetry(connection, StringUtil.splitPrefix(vmFilePath), StringUtil.splitPostfix(vmFilePath), sourcePath, fileName, copiedList, retryPolicy);
                    synchronized(mutex)
                    {
                        // Wakes a caller blocked in waitForCopied after each copied file.
                        mutex.notify();
                    }                    
                }
                catch(IOException ie)
                {
                    // The first failure stops the loop, so no later files are copied. Returning
                    // here also skips the snapshot removal, but finally still runs.
                    error = new IOException((new StringBuilder()).append("Cannot remotely copy file from hypervisor (code 9205). File: ").append(vmFilePath).append("\n").append(ie.getMessage()).toString());
                    return;
                    
                }
            }
            
            VmGate vmGate = new VmGate();
            long session[] = new long[2];
            				
            // The session array is filled by the login and then passed to removeSnapshot and
            // logout.
            int ret = vmGate.loginHypervisor(this.session.apiUrl, this.session.user, this.session.password, session);
			// ret = 0 means the hypervisor login succeeded
			if ( ( ret != 0 ) )
			{
				// login failed: the snapshot is left in place
			}
			else
			{
				  // remove the backup snapshot
				  vmGate.removeSnapshot( this.targetPath, "__snapshot_for_backup__", session );
				  vmGate.logoutHypervisor(session);
			}
        }
        finally
        {
        	// The connection is reopened on every exit, including failures, and an IOException
        	// from it is ignored.
        	if (connection!=null)
	            try
				{
	            	connection.connect();
				}
				catch(IOException e) 
				{
				}
            synchronized(mutex)
            {
            	// Cleared last, so waitForCopied returns only after the reconnect attempt.
            	running = false;
            }
        }
    }
    
    /**
     * Copies one file, retrying on failure; returns when the copy succeeds or is cancelled,
     * throws once the retry limit is exceeded.
     */
	private void copyWithRetry(RemoteAccess remote, String srcFolderPath, String srcFileName, String targetPath, String fileName, List copied, CancelCheck cancelCheck) throws IOException
	{
	    int count = 0;
		while(true)
		{
		    try
			{
		    	// Every Throwable counts as a failed attempt, including Errors.
		    	remote.copyDirectory(srcFolderPath, srcFileName, targetPath, fileName, cancelCheck);
            		    synchronized(mutex)
            		    {
				copied.add((new StringBuilder()).append(srcFolderPath).append(srcFileName).toString());
            		    }
				break;
			}
		    catch(Throwable ex)
			{
		        	
		        	// A cancel ends the retries quietly. Nothing is recorded and no exception is
		        	// thrown.
		        	if (cancelCheck.isCancelled())
		        		break;
		        	
				count++;
				// The copy is tried at most downloadRetryLimit + 1 times; for example, a limit of
				// 3 allows 4 attempts.
				if(count > RemoteAccess.downloadRetryLimit)
				{
					StringWriter sw = new StringWriter();
					ex.printStackTrace(new PrintWriter(sw));
					if(VMwareBackupManager.DEBUG)
						System.out.println((new StringBuilder()).append("Failed to remotely copy: from [").append(srcFolderPath).append(srcFileName).append("]  to [").append(targetPath).append("]").toString());
					String errmsg = (new StringBuilder("I/O Exception, caused by: ")).append(ex.getClass().getName()).append(":").append(ex.getMessage()).append("\n----------------------\n").append(sw.toString()).toString();
					throw new IOException(errmsg);
				}
			}
		}
	}		

    RemoteAccess connection;
    String sourcePath;
    String targetPath;
    List filePaths;
    List copiedList;
    private boolean running;
    private final Object mutex;
    Exception error;
    VmwareHypervisor session;
    VMwareVmBackupTask context;        
    HypervisorOptions options;
    CancelCheck retryPolicy;
}
