/*
 * Runs a server-side search over backed-up files. startSearch posts the search parameters to
 * GetSearchFileList.do and keeps the session id from the reply. pollLoop then calls
 * RefreshSearchFileList.do at a fixed interval, with that id in a JSESSIONID header, and hands
 * each parsed batch to the ProgressListener. Polling ends when a refresh reports
 * FINISHED_SEARCHING, when cancel runs, or when the server confirms stopSearch; each of these sets
 * the shared stopped flag. Every request carries the login name and password taken from the
 * context's connection at construction.
 */
package com.ixdaria.backup;

import com.ixdaria.encryptedio.XmlDocument;
import com.ixdaria.encryptedio.XmlElement;
import com.ixdaria.encryptedio.XmlParser;
import com.ixdaria.obc.core.AppContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class SearchFileListTask extends ServerRequest implements Runnable
{
    private final static Comparator comparator = new SearchResultComparator();

    private AppContext context2;

    private String loginName2;

    private String password;

    private SearchParams searchParams;

    private ProgressListener resultHandler;

    /**
     * Set only by a successful start reply. While it is null, refresh and stop requests go out
     * without the session header.
     */
    private String sessionId;
    
    /**
     * Written by the polling thread when the search finishes and by cancel or stopSearch from
     * other threads; the loop and the reply parser both check it.
     */
    private boolean stopped = false;
    
    /**
     * Created only after a successful start, so cancel can wake it only once polling has begun.
     */
    private com.ixdaria.afc.util.Sleeper pollTimer;
    
    /**
     * Static, so the counts are shared by all tasks, and each new task resets them to zero. Only
     * entries accepted by the search parameters are counted.
     */
    private static int fileCount = 0;
    private static int dirCount = 0;
    
    public SearchFileListTask(AppContext context, SearchParams searchParams, ProgressListener resultHandler)
    {
    	super(context);
        this.context2 = context;
    	
        BackupSetConnection connection = context.getConnection();
        loginName2 = connection.getLoginName();
        password = connection.getPassword();

    	this.searchParams = searchParams;
        this.resultHandler = resultHandler;
        
        fileCount = 0;
        dirCount = 0;
    }
    
    public void run()
    {
    	pollLoop();    	
    }
    
    /**
     * If startSearch returns false, no batch is delivered and onSearchFinished is not called.
     */
    public void pollLoop()
    {    	
    	try
    	{
    		if (startSearch(searchParams))
    		{
    			// wait 5 seconds before each refresh
		        pollTimer = new com.ixdaria.afc.util.Sleeper();
		        pollTimer.waitFor(5000);
    			
    			// loop for refresh until all search completed then break
		    	// stopSearch() may get stopped signal from another thread and then break
	    		ArrayList al = new ArrayList();
	    		// The same list is cleared and reused on every pass, so the listener must copy any
	    		// batch it wants to keep.
	    		while(!stopped)
	    		{
	    			al.clear();;
	    			try
	    			{
	    				// A failed refresh is printed and the loop goes on. Entries added before
	    				// the failure are still delivered in this batch.
	    				refreshSearchList(al);
	    			}
	    			catch(Exception e)
	    			{
	    				e.printStackTrace();
	    			}
	    			// The batch is delivered even when the refresh has just set stopped; the loop
	    			// ends after it.
	    			resultHandler.onSearchResults(al);
	    			pollTimer.waitFor(5000);
	    		}
	    
	    		resultHandler.onSearchFinished("");
    		}
    	}
    	catch(Exception e)
    	{
    		System.out.println(e.getMessage());
    		// A start that throws still reports the search as finished, unlike a start that
    		// returns false.
    		resultHandler.onSearchFinished("");
    	}
    	
    }
    
    public boolean startSearch(SearchParams searchParams) throws ObcCmdException, IOException
    {
        String CMD = "GetSearchFileList.do";
        
        StringBuffer sb = new StringBuffer();
        sb.append(AppContext.getInstance().getServerUrl()).append(CMD);

        Map params = new HashMap();
        params.put("LOGIN_NAME", loginName2);
        params.put("PASSWORD", password);
        params.put("BACKUP_SET", searchParams.getBackupSet());
        params.put("BACKUP_JOB", searchParams.getBackupJob());
        params.put("VIEW", new Integer(searchParams.getView()));
        params.put("PARENT_FULL_PATH", searchParams.getParentFullPath());
        params.put("PATTERN", searchParams.getPattern());
        params.put("TYPE", searchParams.getType());
        params.put("TARGET", searchParams.getTarget());
        // If opening the stream throws, there is nothing to close and the exception propagates.
        InputStream is = null;
        is = openStream(sb.toString(), params);
        boolean result = false;
        try
        {
            is = new TolerantGzipInputStream(is);
            result = parseStartReply(is);
        }
        finally
        {
            if (is != null) is.close();
        }
        return result;
    }

    private boolean parseStartReply(InputStream is) throws ObcCmdException
    {
        XmlParser parser = new XmlParser();
        XmlDocument sr = parser.parse(is);
        // The document's first child must be REPLY. Children carrying an ERROR attribute are
        // skipped. The first child without an error and with a non-empty SESSION_ID sets the
        // session and ends the scan with true.
        XmlElement reply = (XmlElement) sr.getChildren().nextElement();
        XmlParser.checkTag(reply, "REPLY");
        for (Enumeration e = reply.getChildren(); e.hasMoreElements(); )
        {
            reply = (XmlElement) e.nextElement();

            String error = XmlParser.getAttribute(reply, "ERROR");
            if ("".equals(error) || error == null)
            {
                String session = XmlParser.getAttribute(reply, "SESSION_ID");
                if (session != null && !"".equals(session))
                {
                	this.sessionId = session;
                	return true;                	
                }
            }
        }

        return false;
    }    
    
    public boolean stopSearch() throws IOException
    {
    	String CMD = "StopSearchFileList.do";

        StringBuffer sb = new StringBuffer();
        sb.append(AppContext.getInstance().getServerUrl()).append(CMD);

        Map params = new HashMap();
        Hashtable headerParams = new Hashtable();
        if (sessionId != null) 
        {
        	headerParams.put("JSESSIONID", sessionId);
        }
        params.put("LOGIN_NAME", loginName2);
        params.put("PASSWORD", password);
        InputStream is = null;
        is = openStreamWithHeaders(sb.toString(), params, headerParams);

        BufferedReader br = null;
        try
        {
            is = new TolerantGzipInputStream(is);
			br = new BufferedReader(new InputStreamReader(is));
            // Only the exact single line "<Reply><OK/></Reply>" counts as success and stops
            // polling. Any other text is printed, and false leaves the loop running.
            String line = br.readLine();
            if ("<Reply><OK/></Reply>".equals(line))
            {
            	stopped = true;
				return true;
            }
            else
            {
            	System.out.println(line);
            	return false;
            }
            
        }
        finally
        {
			if( br != null) br.close();
			if (is != null)  is.close();
        }

    }
    
    public void refreshSearchList(ArrayList al) throws IOException
    {
        String CMD = "RefreshSearchFileList.do";

        StringBuffer sb = new StringBuffer();
        sb.append(AppContext.getInstance().getServerUrl()).append(CMD);

        Map params = new HashMap();
        Hashtable headerParams = new Hashtable();
        if (sessionId != null) 
        {
        	headerParams.put("JSESSIONID", sessionId);
        }
        params.put("LOGIN_NAME", loginName2);
        params.put("PASSWORD", password);
        InputStream is = openStreamWithHeaders(sb.toString(), params, headerParams);

        try
        {
            is = new TolerantGzipInputStream(is);
            parseRefreshReply(is, al);
        }
        finally
        {
            if (is != null) is.close();
        }
    }
    
    private void parseRefreshReply(InputStream is, ArrayList searchListing) 
    {
        try
        {
            XmlParser parser = new XmlParser();
            XmlDocument sr = parser.parse(is);
            XmlElement reply = (XmlElement) sr.getChildren().nextElement();
            // The reply root must be S; its first child is consumed for the status before any
            // entries are read.
            XmlParser.checkTag(reply, "S");
            
            Enumeration e = reply.getChildren();
            // Counts entries that are passed to addSearchItem, including ones the search
            // parameters then reject. With a limit of 2 and three entries, the first of them
            // rejected, one item is added before the break.
            int increment = 0;
            // A limit of -1 means no cap.
            int maxItems = searchParams.getLimit();

            // the first child always carries the search status
            String status = XmlParser.getAttribute((XmlElement) e.nextElement(), "STATUS");
            if ("".equals(status) || status == null)
            {
                status = "SEARCHING";
            }
            // once the search has reached its end, polling stops after this batch
            boolean finished = "FINISHED_SEARCHING".equals(status);

            while (e.hasMoreElements())
            {
            	// A cancel during parsing abandons the remaining entries; items already added stay
            	// in the list.
            	if(stopped)
            	{
            		return;
            	}
            	
            	if(maxItems != -1 && increment >= maxItems)
            	{
            		break;
            	}
            	
	            XmlElement child = (XmlElement) e.nextElement();
	            String error = XmlParser.getAttribute(child, "ERROR");
	
	            if (!"".equals(error) && error != null)
	            {
	            	// One erroneous entry aborts the rest of the batch, and the finished status is
	            	// then not applied. rethrow passes the exception on unchanged.
	            	throw new Exception(error);
	            }

	            if (searchListing.indexOf(child) != 0)
	            {
	                addSearchItem(searchListing, child);
	                increment++;
	            }
            }

            if (finished)
            {
            	stopped = true;
            }
        }
        catch (Throwable t)
        {
        	throw rethrow(t);        	
        }
    }
    
    /**
     * Turns one F or D element into a BackupFile and adds it only if the search parameters accept
     * it. Any other tag raises an IOException.
     */
    private void addSearchItem(Collection c, XmlElement fe) throws IOException
    {
            String tn = fe.getTag();
            if ("F".equals(tn) || "D".equals(tn))
            {
                boolean encrypted = "Y".equals(fe.getAttribute("ENCRYPT"));
                String fileOwner = fe.getAttribute("E");                
                String jobName = fe.getAttribute("J");
                boolean deleted = "Y".equals(fe.getAttribute("D"));
                        
                String fileName = fe.getAttribute("N");
                String fullPathMIT = fe.getAttribute("FPMIT");
                String type = fe.getAttribute("ETYPE");
                
                String aoSizeStr = fe.getAttribute("AOSIZE");
                // Missing or empty numeric attributes become 0; a non-numeric value throws
                // NumberFormatException.
                long aoSize = ((aoSizeStr == null || "".equals(aoSizeStr)) ? 0 : Long.parseLong(aoSizeStr));
                // Falls back to the J job name when DJOB is absent.
                String dJobName = fe.getAttribute("DJOB") == null ? jobName : fe.getAttribute("DJOB");

                String sStr = fe.getAttribute("S");
                long fsize = ((sStr == null || "".equals(sStr)) ? 0 : Long.parseLong(sStr));
                String date = fe.getAttribute("T");
                String version = fe.getAttribute("C");
                String fileUser = fe.getAttribute("Y");

                String offStr = fe.getAttribute("O");
                long off = ((offStr == null || "".equals(offStr)) ? 0 : Long.parseLong(offStr));
                

                int blockCount = 0;
                int compressType = 0;
                
                String backupToolId = fe.getAttribute("B");
                String restoreName = fe.getAttribute("R");
                String lenStr = fe.getAttribute("Z");
                long length = ((lenStr == null || "".equals(lenStr)) ? 0 : Long.parseLong(lenStr));
                String fileType = fe.getAttribute("FT");
                String messageId = fe.getAttribute("MID");
                String messageFrom = fe.getAttribute("MFROM");
                String messageTo = fe.getAttribute("MTO");
                String subject = fe.getAttribute("MSUB");
                String mdateRcv = fe.getAttribute("MRDATE");
                String mdateSnd = fe.getAttribute("MSDATE");
                
                boolean encodeMessageSubject = "Y".equals(fe.getAttribute("EMSUB"));
                boolean encodeMessageTo = "Y".equals(fe.getAttribute("EMTO"));
                boolean encodeMessageFrom = "Y".equals(fe.getAttribute("EMFROM"));

                // Fields flagged Y are Base64-decoded and read as UTF-8; unflagged fields are used
                // as sent.
                if (encrypted)
                {
                    fileName = new String(Base64Codec.decode(fileName), "UTF8");
                }
                if (encodeMessageFrom)
                {
                	messageFrom = new String(Base64Codec.decode(messageFrom), "UTF8");
                }
                if (encodeMessageTo)
                {
                	messageTo = new String(Base64Codec.decode(messageTo), "UTF8");
                }
                if (encodeMessageSubject)
                {
                	subject = new String(Base64Codec.decode(subject), "UTF8");
                }

                BackupFile file = new BackupFile(null, fileUser, dJobName, fileName, date, 0, version, true, "", fsize, off, jobName,
                                                 blockCount, compressType, backupToolId, messageId, messageFrom, messageTo, subject, mdateRcv, mdateSnd, fullPathMIT,
                                                 type, Long.toString(aoSize), "");
                file.setLength(length);
                file.setLinkTarget(restoreName);
                file.setFileType(fileType);
                // Deleted entries are still listed but marked not searchable.
                file.setSearchable(!deleted);                                
                if (searchParams.accept(file))
                {
                	if(file.isFile()){ 
                		fileCount++;
                	}
                	else {
                		dirCount++;
                	}
                	c.add(file);
                }
            }
            else
            {
                throw new IOException("[SearchListCmd.add] Tag='" + tn + "' encountered.");
            }
    }

	/**
	 * stopped is set and the timer woken first, so the poll loop ends promptly even if the stop
	 * request then fails with an IOException.
	 */
	public void cancel() throws IOException
    {
		stopped = true;
		if (pollTimer != null)
		{
			pollTimer.wakeUp();
		}
		this.stopSearch();
    }

	public String getRequestPath() {
		return null;
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to T is erased and checks nothing, so the original throwable propagates
		// unchanged. The RuntimeException return type lets callers write "throw rethrow(t)".
		throw (T) thrown;
	}
}
