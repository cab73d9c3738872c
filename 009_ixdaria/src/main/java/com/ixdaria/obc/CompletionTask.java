/*
 * Tracks when the file restore for one path has run: matches accepts only a FileRestoreTask with
 * an equal path, and run sets the volatile done flag that waitForCompletion polls.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.DependentTask;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.util.Task;

public class CompletionTask implements DependentTask, PostRestoreTask
{
	public CompletionTask(RestoreContext context, String path)
	{
		this.context = context;
		this.path = path;
	}
	
	public boolean matches(Task source)
	{
		if (!(source instanceof FileRestoreTask))
			return false;
		String nextPath = ((FileRestoreTask)source).getPath();
		return path.equals(nextPath); 
	}
	
	public void run()
	{
		done = true;	
	}

	public String getPath()
	{
		return path;
	}

	/**
	 * Checks every 100 ms until done or context.cancelled; false means cancelled first.
	 */
	public boolean waitForCompletion()
	{
		while (!context.cancelled && !done)
			(new Sleeper()).sleep(100L);
		return done;
	}
	
	public void onFinish()
	{

	}

	private final RestoreContext context;
	private String path;
	private volatile boolean done = false;	
}
