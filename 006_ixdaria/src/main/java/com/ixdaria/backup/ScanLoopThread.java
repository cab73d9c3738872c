/*
 * Drives a background search over a backup set. startWorker launches a ScanWorker; runLoop then
 * waits five seconds, collects the directory and file entries from the worker's index databases
 * into one batch, fires that batch as a search result and waits ten seconds more. Each collected
 * BackupFile has a non-empty path run through encodePath and is flagged missing when the opened
 * file source does not contain it. The loop ends when stop is called or a pass finds the worker
 * finished, then fires search finished.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.EventCollector;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.bset.file.FileStreamSource;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

public class ScanLoopThread implements Runnable
{
	private ScanWorker worker;
	private String backupSet;
	private AppContext server;
	private boolean stopRequested = false;
	private ProgressListener listener;
	private SearchParams source;
	private com.ixdaria.afc.util.Sleeper timer;
	
	public ScanLoopThread(AppContext server, SearchParams source, String backupSet, ProgressListener listener)
	{
		this.backupSet = backupSet;
		this.server = server;
		this.source = source;
		this.listener = listener;
	}
	
	public void run()
	{
		runLoop();
	}
	
	public void runLoop()
	{
		try
		{
			// startWorker always returns true, so the polling loop always runs once a worker is
			// started.
			if(startWorker(source))
			{
				timer = new com.ixdaria.afc.util.Sleeper();

				ArrayList a = new ArrayList();
				while(!stopRequested)
				{
					timer.waitFor(5000);
					
					// One list is cleared and reused for every batch, so a listener that keeps the
					// list sees it change on the next pass.
					a.clear();
					
					try
					{
						// A failing pass is printed, and the empty or partial batch is still
						// fired.
						collectItems(a);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					listener.fireSearchResult(a);
					
					timer.waitFor(10000);
				}
				
				// Fired only after a normal loop end; an exception escaping the loop skips it.
				listener.fireSearchFinished("");
			}
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
		}	
		// Cleared only once the run is over, so that a stop given before it starts still ends it,
		// and the thread can run again.
		stopRequested = false;
	}
	
	/**
	 * Starts a new worker; always returns true.
	 */
	public boolean startWorker(SearchParams source)
	{
		worker = new ScanWorker(server, source, backupSet, listener);
		worker.start();
		
		return true;
	}
	
	public void collectItems(ArrayList inputList) throws BackupSetIndexException, OpenIndexException, UnsupportedEncodingException, InterruptedException
	{
		// The finally releases the worker on every exit, including the early returns on stop.
		BackupFileSearcher searcher = worker.getSearcher(); 
		BerkeleyIndexDatabase dirIndex = worker.getDirIndex();
		BerkeleyIndexDatabase fileIndex = worker.getFileIndex(); 
		EventCollector evt = new EventCollector();
		// Opened in "rw" mode once per pass and always closed in the finally.
		FileStreamSource fileSource = (FileStreamSource)AppContext.sourceManager.open(backupSet, searcher.getPath(), 
				"", "rw", evt);
		
		try {
			if(dirIndex != null)
			{
				
				Iterator iter = dirIndex.getIterator();
				while(iter.hasNext())
				{
					// Checked before each entry so that a stop cuts a long pass short; runLoop
					// still fires the partial list.
					if(stopRequested)
					{
						return;
					}

					SearchDirBean dirBean = (SearchDirBean)iter.next();
					BackupFile bf = dirBean.getBackupFile();
					
					String path = bf.getPath();
					if(StringUtil.hasValue(path))
					{
						bf.setPath(this.encodePath(path));
					}
					
					String jobName = bf.getJobName();
					if(StringUtil.hasValue(jobName))
					{
						bf.setJobName(jobName);
					}
					
					String type = bf.getType();
					if(StringUtil.hasValue(type))
					{
						bf.setType(type);
					}
					
					String link = bf.getLink();
					if(StringUtil.hasValue(link))
					{
						bf.setLink(link);
					}
					
					// Entries absent from the backup set's file source are marked missing.
					bf.setMissing(!fileSource.contains(bf));
					
					inputList.add(bf);
				}
			}
			
			if(fileIndex != null)
			{
				Iterator iter = fileIndex.getIterator();
				while(iter.hasNext())
				{
					if(stopRequested)
					{
						return;
					}
					SearchFileBean fileBean = (SearchFileBean)iter.next();
					BackupFile bf = fileBean.getBackupFile();

					String path = bf.getPath();
					if(StringUtil.hasValue(path))
					{
						bf.setPath(this.encodePath(path));
					}
					
					String jobName = bf.getJobName();
					if(StringUtil.hasValue(jobName))
					{
						bf.setJobName(jobName);
					}
					
					String type = bf.getType();
					if(StringUtil.hasValue(type))
					{
						bf.setType(type);
					}
					
					String link = bf.getLink();
					if(StringUtil.hasValue(link))
					{
						bf.setLink(link);
					}

					bf.setMissing(!fileSource.contains(bf));
					
					inputList.add(bf);
				}
			}
			
			// A finished worker ends the loop after this batch is fired, with no stop call needed.
			if(worker.isFinished())
			{
				stopRequested = true;
			}
		} finally {
			AppContext.sourceManager.close(fileSource);
			this.worker.release();
		}
	}
	
	/**
	 * A stop before the loop has started only sets the flag, as worker and timer are assigned there.
	 */
	public void stop()
	{
		if(worker != null)
			worker.interrupt();
		stopRequested = true;
		
		if(timer != null)
			timer.wakeUp();
	}
	
	private static String encodePath(String path) throws UnsupportedEncodingException
	{
		// Null maps to an empty string; otherwise the path's UTF-8 bytes are passed to
		// Base64Codec.a.
		if(path == null)
		{
			return "";
		}
		else
		{
			return Base64Codec.a(path.getBytes("UTF8"));
		}
	}
}
