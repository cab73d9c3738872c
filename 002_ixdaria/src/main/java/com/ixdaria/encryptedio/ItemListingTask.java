/*
 * Lists backup entries found by a background BackupFileFinder and passes them to the dispatcher in
 * batches. execute starts the worker and waits 5 seconds. Then, every 5 seconds, it collects the
 * worker's directory and file results, Base64-encodes each full path, marks whether the entry is
 * the latest version and hands the batch to onItemsListed. The loop ends when stop is called or
 * when a round began after the worker had finished. The worker is then interrupted and released.
 */
package com.ixdaria.encryptedio;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

public class ItemListingTask
    implements Runnable
{

    public ItemListingTask(com.ixdaria.obc.core.BackupContext backupcontext, JobInfo jobinfo, String path, EventDispatcher eventdispatcher)
    {
        stopped = false;
        backupPath = path;
        context = backupcontext;
        source = jobinfo;
        listener = eventdispatcher;
    }

    public void execute()
    {
        try
        {
            // startWorker always returns true here; subclasses can override it because it is
            // protected.
            if(startWorker(source))
            {
                timer = new com.ixdaria.afc.util.SignalGate();
                timer.awaitSignal(5000L);
                // The same list is cleared and refilled each round, so onItemsListed receives one
                // reused object and must copy anything it keeps.
                ArrayList items = new ArrayList();
                while(!stopped) 
                {
                    items.clear();
                    try
                    {
                        collectItems(items);
                    }
                    catch(Exception e)
                    {
                        // A failed round is only printed, and whatever was collected before the
                        // failure is still delivered.
                        e.printStackTrace();
                    }
                    listener.onItemsListed(items);
                    timer.awaitSignal(5000L);
                }
                // Sent when the loop ends normally; the catch below sends it after a failure.
                listener.onListingDone("");
            }
        }
        catch(Exception e)
        {
            System.out.println(e.getMessage());
            listener.onListingDone("");
        }
        finally
        {
            stopWorker();
            // Reset only once the run is over, so that a stop given before it starts still ends
            // it, and the task can run again.
            stopped = false;
        }
    }

    public void run()
    {
        execute();
    }

    public void stop()
    {
        // The flag alone ends the loop at its next check, and the signal cuts the current 5-second
        // wait short. Before the gate exists, only the flag is set.
        stopped = true;
        if(timer != null)
            timer.signal();
    }

    protected void collectItems(ArrayList items)
        throws BfsException, ConfigException, UnsupportedEncodingException, InterruptedException
    {
        // The worker's searcher, directory results and file results are read once per round.
        BackupFileSearcher bfs = worker.getBackupSet();
        BackupFileBdb includeFiles = worker.getSearchDirs();
        BackupFileBdb searchFiles = worker.getSearchFiles();

        com.ixdaria.afc.event.EventHandler eh;
        com.ixdaria.obc.core.bset.file.VirtualMachineFile vmfile;
        eh = new com.ixdaria.afc.event.EventHandler();
        // The VM file from the shared cache is used to test for newer versions, and the finally
        // block releases it even after an early return.
        vmfile = (com.ixdaria.obc.core.bset.file.VirtualMachineFile)com.ixdaria.obc.core.BackupContext.fileCache.open( backupPath, bfs.getSourcePath(), "", "rw", eh);

        try
        {
            // Read before scanning: if the worker had already finished, this scan sees all its
            // results and the run can end; if it finishes during the scan, one more round picks up
            // the rest.
            boolean finished = worker.isFinished();
            if(includeFiles != null)
            {
                for(Iterator iterator = includeFiles.iterator(); iterator.hasNext();)
                {
                    // A stop ends the round at once and leaves the list partly filled.
                    if(stopped)
                        return;
                    FileEntry entryitem = ((SearchDirBean)iterator.next()).getFile();
                    String fullPath = entryitem.getFullPath();
                    // Full paths are rewritten in place as Base64 of their UTF-8 bytes.
                    if(com.ixdaria.afc.util.StringUtil.isNotEmpty(fullPath))
                        entryitem.setFullPath(encodePath(fullPath));
                        
                    String exMailFrom = entryitem.getExMailFrom();
                    if(com.ixdaria.afc.util.StringUtil.isNotEmpty(exMailFrom))
                        entryitem.setExMailFrom(exMailFrom);
                    
                    String exMailTo = entryitem.getExMailTo();
                    if(com.ixdaria.afc.util.StringUtil.isNotEmpty(exMailTo))
                        entryitem.setExMailTo(exMailTo);
                    
                    String exMailSubject = entryitem.getExMailSubject();
                    if(com.ixdaria.afc.util.StringUtil.isNotEmpty(exMailSubject))
                        entryitem.setExMailSubject(exMailSubject);
                    
                    int pos = 0;
                    // An entry is marked latest when the VM file reports no newer version of it.
                    entryitem.setLatest(!vmfile.hasNewerVersion(entryitem));
                    items.add(entryitem);
                }

            }
            if(searchFiles != null)
            {
                for(Iterator iterator = searchFiles.iterator(); iterator.hasNext();)
                {
                    if(stopped)
                        return;
                    FileEntry entryitem = ((SearchFileBean)iterator.next()).getFile();
                    String fullPath = entryitem.getFullPath();
                    if(com.ixdaria.afc.util.StringUtil.isNotEmpty(fullPath))
                        entryitem.setFullPath(encodePath(fullPath));
                        
                    String exMailFrom = entryitem.getExMailFrom();
                    if(com.ixdaria.afc.util.StringUtil.isNotEmpty(exMailFrom))
                        entryitem.setExMailFrom(exMailFrom);
                    
                    String exMailTo = entryitem.getExMailTo();
                    if(com.ixdaria.afc.util.StringUtil.isNotEmpty(exMailTo))
                        entryitem.setExMailTo(exMailTo);
                    
                    String exMailSubject = entryitem.getExMailSubject();
                    if(com.ixdaria.afc.util.StringUtil.isNotEmpty(exMailSubject))
                        entryitem.setExMailSubject(exMailSubject);
                    
                    int pos = 0;
                    entryitem.setLatest(!vmfile.hasNewerVersion(entryitem));
                    items.add(entryitem);
                }

            }
            // Ending here lets execute deliver this final batch before its loop exits.
            if(finished)
                stopped = true;
        }
        finally
        {
            com.ixdaria.obc.core.BackupContext.fileCache.release(vmfile);
            // The worker is flushed after every round, including one that returned early.
            worker.flush();
        }
    }

    protected boolean startWorker(JobInfo jobinfo)
    {
        worker = new BackupFileFinder(context, jobinfo, backupPath, listener);
        worker.start();
        return true;
    }

    protected boolean stopWorker()
    {
        // Interrupts the worker, then releases it; execute calls this from its finally block once
        // the worker has been started.
        worker.interrupt();
        worker.release();
        return true;
    }

    private static String encodePath(String path)
        throws UnsupportedEncodingException
    {
        // Null gives an empty string; otherwise the UTF-8 bytes are Base64-encoded, so "a" becomes
        // YQ==.
        if(path == null)
            return "";
        else
            return Base64Codec.encode(path.getBytes("UTF8"));
    }

    private BackupFileFinder worker;
    private String backupPath;
    private com.ixdaria.obc.core.BackupContext context;
    protected JobInfo source;
    protected EventDispatcher listener;
    protected boolean stopped;
    protected com.ixdaria.afc.util.SignalGate timer;
}
