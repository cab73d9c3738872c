/*
 * Runs a server-side deletion of a whole backup set, or of selected files and directories of one
 * backup job, and relays its progress. deleteBackupFiles posts a start request that yields a
 * session id. It then polls the refresh endpoint every two seconds, after a first wait of five,
 * until a finishedDeleting status, a stop reply or stop() sets finished. Each refresh sends the
 * running deleted and failed counts, parses the newly reported items, sorts them by number and
 * fires them to the progress listener, where DeleteProgressListener formats and logs them. The
 * final status message is logged and shown once, in the finally block.
 */
package com.ixdaria.backup;

import com.ixdaria.encryptedio.XmlElement;
import com.ixdaria.encryptedio.XmlParser;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Hashtable;

public class RemoteDeleteTask extends ServerRequest implements Runnable
{
	/**
	 * Shared with DeleteProgressListener through getMessages.
	 */
	private static final ObcRes messages =  AppContext.getResources();

	private static final String debugProperty = System.getProperty("com.ixdaria.obc.core.action.DeleteFileCmd.debug");
	/**
	 * Debug output is on only when the system property equals "true", ignoring case; the property
	 * is read once, at class load.
	 */
	private static final boolean debugEnabled = ("true".equalsIgnoreCase(debugProperty) ? true : false); 
	/**
	 * Sorts each refresh batch by item number so that events fire in the server's numbering order.
	 */
	private static Comparator fileComparator =  new DeleteItemComparator();
	/**
	 * Registered on the progress listener only for the length of a deleteBackupFiles call.
	 */
	private EventListener listener = new DeleteProgressListener(this);

	private static final Comparator stringComparator = new CaseAwareStringComparator();
	
	private String login;
	private String password;
	private BackupSetConfig job = null;
	private String sessionId;
	/**
	 * Exit condition of the polling loop; set by a finishedDeleting status, an OK stop reply, or
	 * stop() itself.
	 */
	private boolean finished = false;	
	private ProgressListener progressListener;
	private com.ixdaria.afc.util.Sleeper timer;
	/**
	 * Running totals sent to the server on each refresh as DELETED and FAILED, and reset at the
	 * start of each run.
	 */
	private long deletedCount = 0;
	private long failedCount = 0;
	private FileFilter matchFilter;	
	private String backupSetName = null;
	private DeleteReporter reporter;

	/**
	 * Starts as plain success and is overwritten by errors, here or in the listener, or by stop.
	 */
	private String statusMessage = messages.getMessage("RS_DELETE_STOP_SUCCESS");
	
	/**
	 * Targets a whole backup set by name; job stays null, which is how startDelete chooses the
	 * request form.
	 */
	public RemoteDeleteTask(AppContext server, String name, String type, ProgressListener listener)
	{
		super(server);
		BackupSetConnection bsc = server.getConnection();
		login = bsc.getLogin();
		password = bsc.getPassword();
		backupSetName = name;
		progressListener = listener;
		reporter = new DeleteReporter(name, type, server);
	}
	
	/**
	 * Targets selected files and directories of one job, optionally narrowed by a match filter.
	 */
	public RemoteDeleteTask(
		AppContext server, 
		BackupSetConfig job, 
		FileFilter filter,
		String type,
		ProgressListener listener)
	{
		super(server);
		BackupSetConnection bsc = server.getConnection();
		login = bsc.getLogin();
		password = bsc.getPassword();		
		this.job = job;
		matchFilter = filter;
		progressListener = listener;
		reporter = new DeleteReporter(job.getBackupSetId(), type, server);
	}
	
	public void run()
	{
		deleteBackupFiles();
	}
	
	public void deleteBackupFiles()
	{
		// Both calls come before the try, so the finish and removeListener calls in the finally
		// always pair with a completed start.
		reporter.start();		
		progressListener.addListener(listener);
		
		try
		{
			resetCounters();
	
			// If the reply holds no session id, no polling happens and the finally block reports
			// the current status.
			if(startDelete()) 
			{
				timer = new com.ixdaria.afc.util.Sleeper();
				
				// stop() calls wakeUp on this sleeper.
				timer.waitFor(5000);
				
				while(!finished)
				{
					try
					{
						refreshStatus();
					}
					catch(Exception e)
					{
						e.printStackTrace();
						// We will now continue to call refresh status unless we have received a FinishedDeleting Status
					}
				
					timer.waitFor(2000);
				}
				
			}
		}
		catch(Exception e)
		{
			// A failure while starting, such as an IOException from the request, marks the run as
			// ending with an error.
			e.printStackTrace();
			statusMessage = messages.getMessage("RS_DELETE_STOP_SUCCESS_WITH_ERROR");
		}
		finally
		{
			// Runs whether or not the start succeeded, so the listener is always detached and
			// always receives fireDeleteFinished.
			ensureProvider(statusMessage);
			reporter.finish();		
			progressListener.removeListener(listener);
			progressListener.fireDeleteFinished("");
		}
	}
		
	private boolean startDelete() throws ObcCmdException, IOException
	{
		// Send a request to server and obtain the sessionId
		String startMsg = messages.getMessage("RS_DELETE_CMD_START_MSG");
		progressListener.fireDeleteMessage(startMsg);
		progressListener.updateStatus(startMsg, "");
		String query = "deleteBackupFile.do";
		StringBuffer targetUrl = new StringBuffer();
		targetUrl.append(AppContext.getServerConfig().getServerUrl()).append(query);
		
		HashMap arg = new HashMap();
		arg.put("LOGIN", login);
		arg.put("PWD", password);
		
		// With no job, the whole backup set named at construction is sent.
		if(job == null)
		{
			arg.put("BSET", backupSetName);
		}
		else
		{
			String jobName = job.getJobName();
			ArrayList bf = job.getFiles();
			ArrayList dirs = job.getDirs();	
			arg.put("BSET", job.getBackupSetId());
			arg.put("BJOB", jobName);
	
			// Files are sent as S1, S2, … and directories as D1, D2, …; each value joins path,
			// name, kind and version with no separator. For example, two files produce the keys S1
			// and S2.
			for(int i = 0; i < bf.size(); i++)
			{
				BackupFile b = (BackupFile)bf.get(i);	
				arg.put("S" + (i + 1), (b.getPath() + b.getName() + b.getKind() + b.getVersion()));	
			}		

			for(int i = 0; i < dirs.size(); i++)
			{		
				BackupFile b = (BackupFile)dirs.get(i);
				arg.put("D" + (i + 1), (b.getPath() + b.getName() + b.getKind() + b.getVersion()));	
			}	
			// Update the arg value for Matching string or Selective File/Folder
			if (matchFilter != null)
			{
				// When a filter is present, its pattern, type and target are sent along with the
				// selection.
				arg.put("useMatching", "F");
				arg.put("matchPattern", matchFilter.getMatchPattern());
				arg.put("matchType", matchFilter.getMatchType());
				arg.put("matchTarget", matchFilter.getMatchTarget());
			}					
		}

		arg.put("ver", "3.0.0");

		InputStream ir = openStream(targetUrl.toString(), arg);
		try {
			// ir is reassigned to the wrapper, so the finally closes the wrapper rather than the
			// raw stream.
			ir = new TolerantGzipInputStream(ir);
			return parseStartReply(ir);
		}
		finally {
			ir.close();
		}
	}

	/**
	 * Takes the session id from the first ROOT child without Err text whose SESSION_ID is not empty
	 * and returns true; returns false if no child qualifies.
	 */
	private boolean parseStartReply(InputStream ir) throws ObcCmdException
	{
		XmlParser rootParser = new XmlParser();
		// The parsed document's first child is taken as the root, and checkName enforces that it
		// is ROOT.
		XmlElement root = (XmlElement)XmlParser.parse(ir).getChildren().nextElement();
		XmlParser.checkName(root, "ROOT");
		Enumeration e = root.getChildren();
		while(e.hasMoreElements())
		{
			XmlElement child = (XmlElement)e.nextElement();
			String errTag = XmlParser.getChildText(child, "Err");
			if("".equals(errTag) || errTag == null)
			{
				String s = XmlParser.getChildText(child, "SESSION_ID");
				if((s != null) && !("".equals(s)))
				{
					sessionId = s;
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns true and marks the task finished only when the first reply line is exactly
	 * <Reply><OK/></Reply>; any other line is printed and false is returned.
	 */
	private boolean sendStop() throws IOException
	{
		// Ask the server to stop the running delete session
		String query = "stopDeleteBackupFile.do";
		StringBuffer targetUrl = new StringBuffer();
		targetUrl.append(AppContext.getServerConfig().getServerUrl()).append(query);	
	
		HashMap arg = new HashMap();
		Hashtable headers = new Hashtable();
		
		// Until startDelete stores a session id, no JSESSIONID header is sent.
		if(sessionId != null)
		{
			headers.put("JSESSIONID", sessionId);
		}
		
		arg.put("LOGIN", login);
		arg.put("PWD", password);
		
		InputStream ir = openStreamWithHeaders(targetUrl.toString(), arg, headers);
		BufferedReader reader = null;
		try {
			ir = new TolerantGzipInputStream(ir);
			reader = new BufferedReader(new InputStreamReader(ir));
			String result = reader.readLine();
			if(("<Reply><OK/></Reply>").equals(result))
			{
				finished = true;
				return true;
			}
			System.out.println(result);
			return false;
		}
		finally
		{
			if(reader != null)
			{
				reader.close();
			}
			ir.close();
		}
	}
	
	/**
	 * Sends the counts seen so far, boxed as Long, and hands the reply to parseRefreshReply, which
	 * fires the events and raises the counts.
	 */
	private void refreshStatus() throws ObcCmdException, IOException
	{
		String query = "refreshDeleteBackupFile.do";
		StringBuffer targetUrl = new StringBuffer();
		targetUrl.append(AppContext.getServerConfig().getServerUrl()).append(query);
	
		HashMap arg = new HashMap();
		Hashtable headers = new Hashtable();
		
		if(sessionId != null)
		{
			headers.put("JSESSIONID", sessionId);
		}
		
		arg.put("LOGIN", login);
		arg.put("PWD", password);
		arg.put("DELETED", new Long(deletedCount));
		arg.put("FAILED", new Long(failedCount));
		
		InputStream ir = openStreamWithHeaders(targetUrl.toString(), arg, headers);
		try {
			ir = new TolerantGzipInputStream(ir);
			this.parseRefreshReply(ir);
		}
		finally {
			ir.close();
		}
	}
	
	/**
	 * An Err element aborts with an IOException carrying its text, and a STATUS element may set
	 * finished. PATH entries under DELETED_FILES and FAILED_FILES become DeleteItems and raise the
	 * matching counter. Items are buffered and fired only at the end, so an Err met partway
	 * through a reply fires none of them.
	 */
	private void parseRefreshReply(InputStream ir) throws ObcCmdException, IOException
	{
		ArrayList items = new ArrayList();
		XmlParser rootParser = new XmlParser();
		XmlElement root = (XmlElement)XmlParser.parse(ir).getChildren().nextElement();
		XmlParser.checkName(root, "ROOT");
		Enumeration e = root.getChildren();
		String status = "deleting";

		while(e.hasMoreElements())
		{
			XmlElement child = (XmlElement)e.nextElement();
			String label = child.getName();
			if(label.equals("Err"))
			{
				String msg = child.getText();
				throw new IOException(msg);
			}
			
			if(label.equals("STATUS"))
			{
				// Empty or missing STATUS text falls back to "deleting", which leaves finished
				// unchanged.
				String s = XmlParser.getChildText(child, "STATUS");
				if("".equals(s) || s == null)
				{
					s = status;
				}
				
				if("finishedDeleting".equals(s))
				{
					finished = true;
				}					
					
				continue; 
			}
			
			if(label.equals("DELETED_FILES"))
			{
				Enumeration en = child.getChildren();
				while(en.hasMoreElements())
				{
					XmlElement c = (XmlElement)en.nextElement();
					if("PATH".equals(c.getName()))
					{
						String n = c.getAttribute("N");
						String s = c.getAttribute("NUM");
						String t = c.getAttribute("T");
						String ibj = c.getAttribute("IBJ");
						String bbj = c.getAttribute("BBJ");
						long num;
						
						// A missing or empty NUM gives -1, so such items sort ahead of numbered
						// ones. A non-numeric NUM throws NumberFormatException out of the refresh;
						// the polling loop prints it and keeps polling.
						if(s != null && !"".equals(s))
						{
							num = Long.parseLong(s);
						}
						else
						{
							num = -1;
						}
					
						// Entries without a name are skipped and are not counted.
						if(!"".equals(n) && n != null)
						{
							// Argument order is num, name, type, path, dir, so IBJ becomes the
							// path and BBJ becomes the dir.
							items.add(new DeleteItem(num, n, t, ibj, bbj, "", false));
							deletedCount++;
						}
					}
				}
			}
						
			if(label.equals("FAILED_FILES"))
			{
				Enumeration en = child.getChildren();
				while(en.hasMoreElements())
				{
					XmlElement c = (XmlElement)en.nextElement();
					if("PATH".equals(c.getName()))
					{
						String n = c.getAttribute("N");
						String s = c.getAttribute("NUM");
						String t = c.getAttribute("T");
						String ibj = c.getAttribute("IBJ");
						String bbj = c.getAttribute("BBJ");
						String reason = c.getAttribute("REASON");
						long num;
						
						if(s != null && !"".equals(s))
						{
							num = Long.parseLong(s);
						}
						else
						{
							num = -1;
						}
					
						if(!"".equals(n) && n != null)
						{
							items.add(new DeleteItem(num, n, t, ibj, bbj, reason, true));
							failedCount++;
						}
					}
				}
			}
		}
		
		// Example: items numbered 7, -1 and 3 fire as -1, 3, 7, with deleted and failed items
		// interleaved by number.
		Collections.sort(items, fileComparator);
		
		for(int i = 0; i < items.size(); i++)
		{
			DeleteItem item = (DeleteItem)items.get(i);
			if (item.isFailed() == true)
			{
				progressListener.fireFileFailed(item);
			}
			else
			{
				progressListener.fireFileDeleted(item);
			}
		}	
	}
	
	/*
	 * Reset the values of counters.
	 */
	private void resetCounters()
	{
		deletedCount = 0;
		failedCount = 0;
	}
	
	/*
	 * Stop the deleting process
	 */	 	
	public void stop() throws IOException
	{
		// The flag is set before the request, so the polling loop ends even if sendStop throws; in
		// that case statusMessage keeps its previous value.
		finished = true;
		if(timer != null)
			timer.wakeUp();
		sendStop();		
		statusMessage = messages.getMessage("RS_DELETE_STOP_BY_USER");
	}
	
	public String getRequestPath()
	{
		return null;
	}
	
	/**
	 * Logs the final status at a level chosen by matching it against the resource texts: the
	 * with-error text as an error, the stopped-by-user text as a warning, and anything else, such
	 * as plain success, as info. It then shows the status on the progress listener.
	 */
	private void ensureProvider(String s)
	{
		
		String error = messages.getMessage("RS_DELETE_STOP_SUCCESS_WITH_ERROR");
		String user = messages.getMessage("RS_DELETE_STOP_BY_USER");
		
		if (error.equals(s))
		{
			reporter.logError(s);
		}
		else if (user.equals(s))
		{
			reporter.logWarning(s);
		}
		else
		{
			reporter.logInfo(s);
		}
		progressListener.updateStatus(s, "");	
	}

	/**
	 * These package-level accessors let DeleteProgressListener reach the shared resources and a
	 * given task's listener, reporter and status.
	 */
	static ObcRes getMessages()
	{
		return messages;
	}

	static ProgressListener getListener(RemoteDeleteTask task)
	{
		return task.progressListener;
	}

	static boolean isDebugEnabled()
	{
		return debugEnabled;
	}

	static DeleteReporter getReporter(RemoteDeleteTask task)
	{
		return task.reporter;
	}

	/**
	 * Returns the value it stored.
	 */
	static String setStatusMessage(RemoteDeleteTask task, String s)
	{
		task.statusMessage = s;
		return s;
	}
}
