package com.ixdaria.obc;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.Sleeper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Background thread that keeps a running file fresh and watches for a stop signal, using lock
 * files in one directory that construction creates if needed. run clears both locks and writes the
 * command into the running file. Then, every two seconds, it rewrites the file when it is missing
 * or at least 60000 ms old, stops when the stop lock is active or requestStop was called, and runs
 * the garbage collector at most every 30 seconds. A finally block releases both locks however run
 * ends.
 */
public class IpcControlThread extends Thread
{
	/**
	 * Static, so one 30-second garbage collection interval is shared by every instance in the
	 * process.
	 */
	private static long lastGcTime = 0L;
	
	private boolean stopRequested = false;
	
	private Sleeper sleeper = new Sleeper();
	
	protected File runningFile;
	
	protected LockFile runningLock;
	
	protected File stopFile; 
	
	protected LockFile stopLock;
	
	private String command;
	
	public IpcControlThread(String name, File fDir, String command)
	{
		super(name);
		init(fDir, command);
	}
	
	private void init(File destDir, String cmd)
	{		
		if (destDir == null)
			destDir = new File("");
		
		//
		// create the directory first if it does not exist yet
		//
		if ( !destDir.exists() )
		{
			FileOps.makeDirectories(destDir, true);
		}		
		setPermissions(destDir);
		setPermissions(destDir.getParentFile());
		this.runningFile = new File(destDir, getRunningFileName());
		runningLock = new LockFile( this.runningFile, 61000L );
		
		this.stopFile = new File(destDir, getStopFileName());
		stopLock = new LockFile(this.stopFile);		
		this.command = cmd;		
	}
	
	public void run()
	{
		try
		{						
			prepare(this.command);
			while (true)
			{
				try
				{
					if (isStopRequested()) 
					{
						onStop();
						return;
					}					
					
					long curTime = System.currentTimeMillis();
					// Given the two-second sleep, the file is rewritten about every 60 to 62
					// seconds while the loop runs.
					if (!this.runningFile.exists() || ((curTime - this.runningFile.lastModified()) >= 60000L) )
					{
						writeCommand(command);						
					}
					
					//
					// Call gc every 30 seconds to reclaim memory.
					//
					if( curTime - lastGcTime >= 30000L )
					{
						System.gc();
						System.runFinalization();
						lastGcTime = curTime;
					}					
					
				}
				catch (Exception e) {}
				// Exceptions in one pass are swallowed above so the loop keeps going; wakeUp from
				// requestStop can cut this sleep short.
				this.sleeper.sleep(2000L);
				if (this.stopRequested) return;
			}
		}
		catch (Throwable te)
		{
			// Reached by failures in prepare, by anything the sleeper throws, and by Errors in the
			// loop body, because only Exceptions are caught inside the loop.
			onError(te);
		}
		finally {
			releaseRunningLock();
			releaseStopLock();
		}
	}
	
	protected void onStop() {}
	
	protected void onError(Throwable te) {}

	protected String getRunningFileName() { return "running";  }
	
	public String readRunningFile() throws IOException
	{
		return readFirstLine(this.runningFile);
	}
	
	protected String getStopFileName() { return "stop"; }
	
	public String readStopFile() throws IOException
	{
		return readFirstLine(this.stopFile);
	}
	
	protected String readFirstLine(File f) throws IOException
	{
		BufferedReader reader = new BufferedReader(new FileReader(f));
		String line = "";
		try
		{
			line = reader.readLine();
		}
		finally
		{
			reader.close();
		}
		return line;
	}
	
	public File getRunningFile() { return runningFile; }
	
	public void requestStop() 
	{
		this.stopRequested = true;
		this.sleeper.wakeUp();
	}
	
	public boolean isRunning()
	{
		return this.runningLock.isActive();
	}	
	
	protected boolean isStopRequested()
	{
		return this.stopLock.isActive();
	}
	
	// release() may throw an undeclared IOException, which is ignored
	protected void releaseRunningLock()
	{
		try { this.runningLock.release(); } 
		catch (Exception ioe) { if (!(ioe instanceof IOException)) throw ioe; }		
	}
	
	protected void releaseStopLock()
	{
		try { this.stopLock.release(); } 
		catch (Exception ioe) { if (!(ioe instanceof IOException)) throw ioe; }	
	}
	
	/**
	 * Releases both locks before the first write, and ignores an IOException from either release,
	 * so the loop starts from cleared lock state.
	 */
	protected void prepare(String command) throws IOException
	{
		try
		{
			this.runningLock.release();
			this.stopLock.release();
		}
		catch (Exception ioe) { if (!(ioe instanceof IOException)) throw ioe; }
		writeCommand(command);
	}
	
   protected void writeCommand(String command) throws IOException
   {
    	if (command == null || "".equals(command)) this.runningLock.write();			
    	else this.runningLock.write(command);    		
   }
   
   protected void setPermissions(File f)
   {
	   // For a null file, such as the parent of a root, or on Windows and non-Unix builds, this
	   // does nothing; otherwise it runs chmod, waits for it and ignores any failure.
	   if (f == null || BuildFlags.isWindows || BuildFlags.isNonUnix) return;
   	
	   try 
	   {
		   String[] commandArgs = new String[] {"/bin/chmod", "", "777", f.getCanonicalPath()};
		   Process process = Runtime.getRuntime().exec(commandArgs);
		   process.waitFor();
	   } 
	   catch (Throwable te) {}
   }
}
