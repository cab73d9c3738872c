/*
 * Lists backups stored on a server and starts restores from them. Most operations post a parameter
 * map to a server action under the configured base URL, starting with LOGIN and PWD from the
 * context credentials. The reply is wrapped in a ChecksumInputStream and parsed as XML into backup
 * job dates, time pairs, FileEntry lists or backup sets. startRestore turns the restoreParams
 * selection into numbered S and D parameters and gives the reply stream to a DownloadCommand
 * instead of parsing it. The static currentTask is shared by the task start and stop methods, so
 * only the task started last can be stopped.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.microsoft.BackupFileClusterResource;
import com.ixdaria.afc.microsoft.MSClusterManager;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.DebugDump;
import com.ixdaria.obc.core.bset.rpc.BackupBlock;
import com.ixdaria.obc.core.bset.rpc.GetFileTreeInfoRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class RestoreListCmd extends ServerRequest
{
    // by default debug variable will be set to 'false'
    private static final String debugProperty = System.getProperty("com.ixdaria.obc.core.action.RestoreListCmd.debug");
    /**
     * True only when the system property equals "true" in any letter case; it turns on the file
     * dumps in requestBackupFilesPage, startRestore and getFileTreeInfo.
     */
    public static final boolean debug = "true".equalsIgnoreCase(debugProperty);

    /**
     * The same text is used to raise a stop as a SAXException and to recognise that exception in
     * startRestore's catch block.
     */
    private String interruptedMessage = BackupContext.getMessages().getMessage("USER_INTERRUPTED");
    
    /**
     * Static, so every instance and thread shares it: startRestoreTask and startListingTask
     * overwrite it, and stopCurrentTask acts on whichever task was assigned last.
     */
    private static DeleteBackupFileTask currentTask = null;
    public int count=0;
    
	/**
	 * Null when the one-argument constructor is used; startRestore reads it without a check, so
	 * only an instance built with a RestoreFileSet can start a restore.
	 */
	protected RestoreFileSet restoreParams;
    
	private static Comparator fileComparator = new BackupFileComparator2();
    private Comparator deletedComparator = new DeletedStatusComparator(this);
	
	public RestoreListCmd(BackupContext context)
	{
		this(context, null);
	}
	
	public RestoreListCmd(BackupContext context, RestoreFileSet restoreParams)
		{
		super(context);
		this.restoreParams = restoreParams;
	}
	
	/**
	 * Posts the backup set name to listBackupJobDate.do and returns the dates of its backup jobs;
	 * the finally block closes the stream even when parsing throws.
	 */
	public static NameVector findBackupSet(BackupContext context, String bsetName) 
		throws BackupException, RestoreListException, IOException
	{
		RestoreListCmd command = new RestoreListCmd(context);
		String url = context.getServerConfig().getBaseUrl() + "listBackupJobDate.do";
		HashMap params = new HashMap();
		
		// Add login and password
		ClientCredentials cc = context.getCredentials();
		String login = cc.getLoginName();
		String password = cc.getPassword();
		
		params.put("LOGIN", login);
		params.put("PWD", password);
		
		// Add backup set
		params.put("BSET", bsetName);
		
		// Send request
		InputStream stream = command.doPost(url, params);
		
		try
		{
			// The reassignment makes the finally block close the checksum wrapper rather than only
			// the raw reply.
			stream = new ChecksumInputStream(stream);
			return parseBackupJobDates(stream);
		}
		finally
		{
			stream.close();
		}
		 
	}


	/**
	 * Expects a ROOT element as the document's first child, and takes the first child under ROOT
	 * as the container. Its children must all be D elements, and each one's V attribute becomes
	 * one name, in document order. Any other tag aborts the whole parse with RestoreListException.
	 */
	public static NameVector parseBackupJobDates(InputStream stream) throws BackupException, RestoreListException
	{
		NameVector list = new NameVector(100, 100);
		
		XmlParser parser = new XmlParser();
		XmlElement master = parser.parse(stream);
		// Only the first child is taken at each level; any siblings after it are not read.
		XmlElement root = (XmlElement) master.getChildren().nextElement();
		parser.checkTag(root, "ROOT");
		XmlElement main = (XmlElement) root.getChildren().nextElement();
		
		Enumeration children = main.getChildren();
		while (children.hasMoreElements())
		{
			XmlElement node = (XmlElement) children.nextElement();
			
			addBackupJobDate(list, node);
		}
		
		return list;
	}
	
    private static void addBackupJobDate(NameVector list, XmlElement node) throws RestoreListException
	{
		String name = node.getName();
		
		if (! "D".equals(name))
			throw new RestoreListException("[RestoreListCmd.addlist] Tag='" + name + "' encountered.");
			
		String date = node.getAttribute("V");

        list.addName(date);
	}	

	/**
	 * Works like findBackupSet, but against listBackupJobTime.do and narrowed to the one day
	 * passed as YEARMONTHDAY. Returns pairs of job key and display label.
	 */
	public static StringPairVector listBackupJobTimes(BackupContext context, String bsetName, String date) 
		throws BackupException, RestoreListException, IOException
	{
		RestoreListCmd command = new RestoreListCmd(context);
		String url = context.getServerConfig().getBaseUrl() + "listBackupJobTime.do";
		HashMap params = new HashMap();
		
		// Add login and password
		ClientCredentials cc = context.getCredentials();
		String login = cc.getLoginName();
		String password = cc.getPassword();
		
		params.put("LOGIN", login);
		params.put("PWD", password);
		
		// Add backup set
		params.put("BSET", bsetName);
		
		// Add backup job date
		params.put("YEARMONTHDAY", date);
		
		// Send request
		InputStream stream = command.doPost(url, params);
		
		try
		{
			stream = new ChecksumInputStream(stream);
			return parseBackupJobTimes(stream, date);
		}
		finally
		{
			stream.close();
		}
		 
	}


	/**
	 * Reads T elements with the same layout as the date list. The date argument is used only to
	 * build each pair's key.
	 */
	public static StringPairVector parseBackupJobTimes(InputStream stream, String date) throws BackupException, RestoreListException
	{
		StringPairVector list = new StringPairVector(100, 100);
		
		XmlParser parser = new XmlParser();
		XmlElement master = parser.parse(stream);
		XmlElement root = (XmlElement) master.getChildren().nextElement();
		parser.checkTag(root, "ROOT");
		XmlElement main = (XmlElement) root.getChildren().nextElement();
		
		Enumeration children = main.getChildren();
		while (children.hasMoreElements())
		{
			XmlElement node = (XmlElement) children.nextElement();
			
			addBackupJobTime(date, list, node);
		}
		
		return list;
	}
	
    private static void addBackupJobTime(String date, StringPairVector list, XmlElement node) throws RestoreListException
	{
		String name = node.getName();
		
		if (! "T".equals(name))
			throw new RestoreListException("[RestoreListCmd.addlist] Tag='" + name + "' encountered.");
			
		String time = node.getAttribute("V");
        String timeShow = node.getAttribute("L");
        
        // The key joins the requested date and the V attribute with a hyphen, so date "X" and time
        // "Y" give "X-Y". The L attribute becomes the label.
        list.addPair(date + "-" + time, timeShow);
	}	

     
	/**
	 * Only builds the listBackupFile.do URL under the base URL; nothing is sent here.
	 * requestBackupFilesPage gets its target from this method, so a subclass override changes
	 * where listings are posted.
	 */
	protected String fetchProfileWithRetry(BackupContext context)
	{
		return context.getServerConfig().getBaseUrl() + "listBackupFile.do";
	}
	
	/**
	 * Fetches the listing in one call. Page 0 with -1 rows per page gives START_PT 0 and LIST_AMT
	 * -1, and no match options are sent. The item count returned by the page call is discarded.
	 */
	public static Collection listBackupFiles(BackupContext context, String folder, String bsetName, String backup,
											 String subFolder, String viewType) throws BackupException, RestoreListException, IOException
	{
		Vector list = new Vector(10, 100);
		listBackupFilesPage(context, list, folder, bsetName, backup, 0, -1, subFolder, null, viewType);
		
		return list;
	}
	 
	/**
	 * Creates a new command for each call and returns the total item count the server reports, or
	 * -1 when it sends none or an unparsable one.
	 */
	public static int listBackupFilesPage(BackupContext context, List list, String folder, String bsetName, String backup,
										  int page, int rowsPerPage, String subFolder, DecryptOptions options, String viewType) 
		throws BackupException, RestoreListException, IOException
	{
		RestoreListCmd listCmd = new RestoreListCmd(context);
		return listCmd.requestBackupFilesPage(context, list, folder, bsetName, backup, page, rowsPerPage, subFolder, options, viewType);
	}

	/**
	 * Appends the parsed entries to the caller's list, keeping whatever it already holds, and
	 * returns the total item count from the reply.
	 */
	public int requestBackupFilesPage(BackupContext context, List list, String folder, String bsetName, String backup,
										int page, int rowsPerPage, String subFolder, DecryptOptions options, String viewType) 
		throws BackupException, RestoreListException, IOException
	{
		String url = fetchProfileWithRetry(context);
		HashMap params = new HashMap();
		
		// Add login and password
		ClientCredentials cc = context.getCredentials();
		String login = cc.getLoginName();
		String password = cc.getPassword();
		
		params.put("LOGIN", login);
		params.put("PWD", password);
		
		// Add backup job
		params.put("BSET", bsetName);
		params.put("BJOB", backup);
		
		// Add folder to list
		params.put("DIR", folder);
		
		// Add page number and number of rows
		params.put("START_PAGE", new Integer(page));
		params.put("ROWS_PER_PAGE", new Integer(rowsPerPage));

		// Add folder view type
		params.put("VIEW", viewType);
		
		// Pre-calculate start point
		int startPt = 0;
		// Pages count from 1 for the start point: page 3 with 50 rows gives last 2 and START_PT
		// 100, while page 0 and page 1 both start at 0.
		if (page > 0)
		{
			int last = page - 1;
			startPt = last * rowsPerPage;
		}
		
		// Add start point and list amount
		params.put("START_PT", new Integer(startPt));
		params.put("LIST_AMT", new Integer(rowsPerPage));
		
		// Set list type
		params.put("LIST_TYPE", subFolder);

        // Add version
        params.put("ver", "9.0.0");
		
		// Add matching options
		if (options != null)
		{
			// The match fields are added only when options are given, and useMatching is sent as
			// "F" alongside them.
			params.put("useMatching", "F");
			params.put("matchPattern", options.getMatchPattern());
			params.put("matchType", options.getMatchType());
			params.put("matchTarget", options.getMatchTarget());
		}
		
		// Send request
		InputStream stream = doPost(url, params);
		
		try
		{
			stream = new ChecksumInputStream(stream);
			
			// In debug mode the request is written to GuiListing-RequestDump.log in the working
			// directory and the reply is spooled to GuiListing-RestoreList.xml there. Parsing then
			// reads the stream that spoolToFile returns.
			if (debug)
			{
				// Copy post parameter + url to a file.
				File f = new File(".", "GuiListing-RequestDump.log");
				DebugDump.dumpRequest(url, params, f.getAbsolutePath());
				
				// Copy stream to a backup file 
				f = new File(".", "GuiListing-RestoreList.xml");
				System.out.println("Spool Stream to file: " + f.getAbsolutePath());
				stream = DebugDump.spoolToFile(stream, f.getAbsolutePath());
				
			} // End of CALL DUMP
			return parseBackupFilesPage(stream, list);
		}
		finally
		{
			stream.close();
		}
	}

	/**
	 * Walks the direct children of ROOT. An ITEM_COUNT element sets the return value from its
	 * COUNT attribute, and the other children are handed to addBackupFile. Returns -1 when no
	 * ITEM_COUNT appears.
	 */
	protected static int parseBackupFilesPage(InputStream stream, List list) 
		throws BackupException, RestoreListException, IOException
	{
		int itemCount = -1;
		XmlParser parser = new XmlParser();
		XmlElement master = parser.parse(stream);
		XmlElement root = (XmlElement) master.getChildren().nextElement();
		parser.checkTag(root, "ROOT");
		
		Enumeration children = root.getChildren();
		while (children.hasMoreElements())
		{
			XmlElement node = (XmlElement) children.nextElement();
			
			if ("ITEM_COUNT".equals(node.getName()))
			{
				// total item count
				try	{
                    String strCount = node.getAttribute("COUNT");
                    // parseInt throws on a missing or non-numeric COUNT, and the catch turns that
                    // into -1 instead of failing the listing.
                    itemCount = Integer.parseInt(strCount);					
				}
				catch (Exception e)	{
					itemCount = -1;
				}
			} 
			else if (list.indexOf(node) != 0) {
	            addBackupFile(list, node);
			}			
		}
		return itemCount;
	}
	
    /**
     * Turns one F element into a FileEntry and appends it to the list. Plain attributes are read
     * first, then flagged fields are decoded from ByteEncoder form into UTF-8 text. After that the
     * type codes are derived, and the entry may be wrapped as a cluster resource. An Err element
     * with text becomes an IOException carrying that text.
     */
    private static void addBackupFile(Collection list, XmlElement node) throws RestoreListException, IOException
	{
		String name = node.getName();
		//If this is an "Err" tag, we want to throw the error message
		if("Err".equals(name) && node.isEmpty() == false){
			Enumeration children = node.getChildren();
			if(children.hasMoreElements())
			{
				String errMesg = ((XmlText)children.nextElement()).getText();
				throw new IOException(errMesg);
			}
		}
		if (! "F".equals(name))
			throw new RestoreListException("[RestoreListCmd.add] Tag='" + name + "' encountered.");
			
		// A "Y" flag marks the matching attribute as ByteEncoder-encoded; any other value, or no
		// attribute, leaves the field as plain text.
		boolean isEncrypted = "Y".equals(node.getAttribute("ENCRYPT"));
		boolean isEmailSubjectEncrypted = "Y".equals(node.getAttribute("EMSUB"));
		boolean isEmailToEncrypted = "Y".equals(node.getAttribute("EMTO"));
		boolean isEmailFromEncrypted = "Y".equals(node.getAttribute("EMFROM"));
		boolean isFileSystemObjectTargetPathEncrypted = "Y".equals(node.getAttribute("ESLTAR"));
        boolean isFileSystemObjectTargetCanonicalPathEncrypted = "Y".equals(node.getAttribute("ESLTARC"));
		// attribute "E" is read but not used
		node.getAttribute("E");
		String backupJob = node.getAttribute("J");
		String fullPath = node.getAttribute("N");
		String size = node.getAttribute("S");
		String type = node.getAttribute("T");
		String lastTime = node.getAttribute("C");
		String inBackupJob = node.getAttribute("Y");
		String origSize = node.getAttribute("O");
		String deletedFileDateText = node.getAttribute("D");
		boolean deletedFileDate = "Y".equals(deletedFileDateText);
		String bset = node.getAttribute("B");

        String fullCrypto = node.getAttribute("R");
        String fullBackupFileSizeText = node.getAttribute("Z");
        // A missing Z counts as 0, but an empty or non-numeric Z throws NumberFormatException out
        // of this method.
        long fullBackupFileSize = fullBackupFileSizeText==null ? 0 : Long.parseLong(fullBackupFileSizeText);
        String fullType = node.getAttribute("FT");
        // DJOB, when present, becomes the entry's date format; otherwise the default hyphenated
        // year-to-second pattern is passed.
        String dateFormat = node.getAttribute("DJOB") == null ? 
				"yyyy-MM-dd-HH-mm-ss" : node.getAttribute("DJOB");
		// Email entry messages
		String msgId = node.getAttribute("MID");
		String emFrom = node.getAttribute("MFROM");
		String emTo = node.getAttribute("MTO");
		String emSubject = node.getAttribute("MSUB");
		String emRecDate = node.getAttribute("MRDATE");
		String emSentDate = node.getAttribute("MSDATE");
		
        String fpMit = node.getAttribute("FPMIT");
        String entryType = node.getAttribute("ETYPE");

        String aoSizeText = node.getAttribute("AOSIZE");
        // Unlike Z, AOSIZE treats both a missing and an empty value as 0.
        long aoSize = (aoSizeText == null || "".equals(aoSizeText))?0:Long.parseLong(aoSizeText);
        String fileSystemObjectType = node.getAttribute("FILE_SYSTEM_OBJECT_TYPE");
        String fileSystemObjectTargetPath = node.getAttribute("FILE_SYSTEM_OBJECT_TARGET_PATH");
        String fileSystemObjectTargetType = node.getAttribute("FILE_SYSTEM_OBJECT_TARGET_TYPE");
        
        String fileSystemObjectTargetCanonicalPath = node.getAttribute("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH");
		if (isEncrypted)
		{
			// Each flagged field is replaced by its decoded text before the entry is built, so
			// FileEntry only ever receives readable values.
			byte[] fileName = ByteEncoder.decode(fullPath);
			fullPath = new String(fileName, "UTF8");
		}
		if (isEmailFromEncrypted){
			byte[] token = ByteEncoder.decode(emFrom);
			emFrom = new String(token, "UTF8");			
		}
		if (isEmailToEncrypted){
			byte[] token = ByteEncoder.decode(emTo);
			emTo = new String(token, "UTF8");
		}
		if (isEmailSubjectEncrypted){
			byte[] token = ByteEncoder.decode(emSubject);
			emSubject = new String(token, "UTF8");
		}
        if (isFileSystemObjectTargetPathEncrypted){
            byte[] cipher = ByteEncoder.decode(fileSystemObjectTargetPath);
            fileSystemObjectTargetPath = new String(cipher, "UTF8");
        }
        
        if (isFileSystemObjectTargetCanonicalPathEncrypted)
        {
        	byte[] cipher = ByteEncoder.decode(fileSystemObjectTargetCanonicalPath);
        	fileSystemObjectTargetCanonicalPath = new String(cipher, "UTF8");
        }
        
        String encodedDisplayName = node.getAttribute("EDN");
        
        if(encodedDisplayName == null)
        	encodedDisplayName = "";
        
        // EDN is decoded whatever the flags say; a missing one is first replaced by an empty
        // string so decode always gets a string.
        byte[] displayName = ByteEncoder.decode(encodedDisplayName);
        String decodedDictionaryName = new String(displayName, "UTF8");
        
		// Records the moment this client parsed the entry, not a server time.
		long lastUpdateTime = System.currentTimeMillis();
	
		// S and O are parsed without a null check, so a node missing either one fails with
		// NumberFormatException.
		FileEntry entry = new FileEntry(
				null, inBackupJob, dateFormat, fullPath, type, 0L, lastTime, true, "", 
				Long.parseLong(size), Long.parseLong(origSize), backupJob, 0, 0, bset,
				msgId, emFrom, emTo, emSubject, emRecDate, emSentDate, fpMit, entryType,
				Long.toString(aoSize), "", lastUpdateTime, 0L, -1L, false,-1L,decodedDictionaryName);

		// The object type comes from FILE_SYSTEM_OBJECT_TYPE when it is set. When that attribute
		// is absent, empty or -1, the entry's own type code is used; for example "-1" parses to -1
		// and is replaced in the next step.
		byte fileSystemObjectTypeCode =
            (fileSystemObjectType == null || "".equals(fileSystemObjectType))
                ? entry.getTypeCode()
                : Byte.parseByte(fileSystemObjectType);

        if( fileSystemObjectTypeCode == -1 ) {
            fileSystemObjectTypeCode = entry.getTypeCode();
        }

        // The target type defaults to 1 whenever the target path or target type is missing, or the
        // type is empty. Otherwise it is parsed, and a value outside the byte range throws
        // NumberFormatException.
        byte fileSystemObjectTargetTypeCode =
            (fileSystemObjectTargetPath == null || fileSystemObjectTargetType == null || "".equals(fileSystemObjectTargetType))
                ? 1
                : Byte.parseByte(fileSystemObjectTargetType);
		
		// D="Y" marks a deleted file, so such entries are flagged as not latest.
		entry.setLatest(!deletedFileDate);
		entry.setFullBackupFileSize(fullBackupFileSize);
		entry.setFullCrypto(fullCrypto);
		entry.setFullType(fullType);
        entry.setFileSystemObjectType(fileSystemObjectTypeCode);
        entry.setFileSystemObjectTargetPath(fileSystemObjectTargetPath);
        entry.setFileSystemObjectTargetType(fileSystemObjectTargetTypeCode);
        entry.setFileSystemObjectTargetCanonicalPath(fileSystemObjectTargetCanonicalPath);


		// Wrap the entry if it is a cluster resource
		if(MSClusterManager.isClusterResource(entryType))
		{
			entry = new BackupFileClusterResource(entry);
		}
        list.add(entry);
    }


	/**
	 * Starts the backup server restore operation. 
	 */
	public void startRestore(RestoreContext restoreContext, DecryptOptions options, boolean mergeDelta, boolean followLink, String timeZoneOffset, DownloadCommand postCommand)
		throws RestoreException, IOException, InterruptedException, ParserConfigurationException, SAXException
	{
		// Add login and password
		ClientCredentials cc = context.getCredentials();
		String login = cc.getLoginName();
		String password = cc.getPassword();
        
        StringBuffer buf = new StringBuffer();
		String url = buf.append(context.getServerConfig().getBaseUrl()).append("startRestore.do").toString();
		// restoreParams must be set, because the backup job and the included and excluded file
		// lists all come from it.
		String backup = restoreParams.getBackupJob();
		ArrayList includedFileSet = restoreParams.getIncludedFiles();
		ArrayList excludedFileSet = restoreParams.getExcludedFiles();
		HashMap params = new HashMap();
		
		params.put("LOGIN", login);
		params.put("PWD", password);
		
		params.put("BSET", restoreParams.getJobName());
		params.put("BJOB", backup);
		
		// Add restore job name
		String sourcePath = restoreContext.restoreName;
		params.put("RJOB", sourcePath);
        
		//use prefix num as unique key
		// Add data sets to select or deselect
		
        // Add version
        params.put("ver", "9.0.0");		
		
		// Each selected entry becomes S1, S2 and so on, and each deselected entry becomes D1, D2
		// and so on. The value joins path, backup job, in-backup job and type with no separator.
		// When the backup job is empty, the entry's full backup job is added at the end.
		for(int i = 0; i < includedFileSet.size(); i++){
			FileEntry de = (FileEntry) includedFileSet.get(i);
			String fileVal = de.getFullPath() + de.getBackupJob() + de.getInBackupJob() +de.getType() + (backup.equals("") ? de.getFullBackupJob() : "") ;
			params.put("S" + (i+1), fileVal);
		}
		for(int i = 0; i < excludedFileSet.size(); i++){
			FileEntry de = (FileEntry) excludedFileSet.get(i);
			String fileVal = de.getFullPath() + de.getBackupJob() + de.getInBackupJob() + de.getType() + (backup.equals("") ? de.getFullBackupJob() : "");
			params.put("D" + (i+1), fileVal);
		}
		// Add matching options
		if (options != null){
			params.put("useMatching", "F");
			params.put("matchPattern", options.getMatchPattern());
			params.put("matchType", options.getMatchType());
			params.put("matchTarget", options.getMatchTarget());
		}

        // Add merge delta flag
        // Remove the Y condition if duplicate path is used
        if (mergeDelta && hasDuplicatePaths(includedFileSet))
        	mergeDelta = false;
        
        // MERGE_DELTA is sent only when merging was requested and no included entry has an
        // in-backup job of ALL or a repeated path.
        if (mergeDelta)	params.put("MERGE_DELTA", "Y");
        
        // Add flag to restore linked files
        if (followLink)	params.put("FOLLOW_LINK", "Y");
        
		// Send request and process response stream
		if(RestoreJob.isRestoreEnabled()){
			//A thread that set the job to stop has been called.  Skip creating a new stream.
			throw new SAXException(interruptedMessage);
		}
        
        // Send with retry support
        RetryingSender sender = new RetryingSender(this, url, params);
        
		// The stop check just above comes before this send and sits outside the try, so a stop at
		// that point leaves as a SAXException and sends no request.
		InputStream stream = sender.sendWithRetry(restoreContext);
		
		try
		{
			stream = new ChecksumInputStream(stream);
			
			// Debug mode creates the restore set folder if needed, dumps the request there and
			// spools the reply there. If RestoreList-cheat.xml exists in that folder, the spooled
			// stream is closed and that file is used as the reply instead.
			if (debug)
			{
		        if( !restoreParams.getRestoreSetPath().exists() )
		            FileOps.makeDirs( restoreParams.getRestoreSetPath(), true );
		        // Copy post parameter + url to a file.
		        File f = new File(restoreParams.getRestoreSetPath(), "RequestDump.log");
		        DebugDump.dumpRequest(url, params, f.getAbsolutePath());
		        
		        // Copy stream to a backup file 
		        f = new File(restoreParams.getRestoreSetPath(), "RestoreList.xml");
		        System.out.println("Spool Stream to file: " + f.getAbsolutePath());
		        stream = DebugDump.spoolToFile(stream, f.getAbsolutePath());
				
		        // Check for cheat files
				f = new File(restoreParams.getRestoreSetPath(), "RestoreList-cheat.xml");
				if (f.exists())
				{
					stream.close();
					stream = new FileInputStream(f);
				}
			} // End of DEBUG
			//Check again for a stop call here since the debug section may have changed the stream.
			if (RestoreJob.isRestoreEnabled()){
				// This stop is raised inside the try, so the SAXException catch below turns it
				// into a RestoreException.
				throw new SAXException(interruptedMessage);
			}
			
			// Hand the response stream to the download command
			postCommand.setupDownload(stream);
		}
		// Retry the request after a connection reset
		catch(SocketException se)		
		{

			// After a connection reset the download command is reset and the whole request is
			// rebuilt and sent again by a recursive call. That call reuses the mergeDelta value
			// already adjusted above.
			if(postCommand!=null){
				postCommand.reset();
			}
			
			startRestore(restoreContext, options, mergeDelta, followLink, timeZoneOffset, postCommand);
		}
		catch(SAXException sax){
			// Only the interruption message is mapped to RestoreException; other parse errors are
			// rethrown unchanged.
			if(interruptedMessage.equals(sax.getMessage()))
				throw new RestoreException(sax.getMessage());
			else
				throw sax;
		}
		finally
		{
			// The reply is closed once setupDownload returns, so the download command has to read
			// it within that call.
			stream.close();
		}
	}
		
	public String getStubURI()
	{
		return null;
	}    
	
    /**
     * Returns true as soon as an entry's in-backup job is ALL or its full path has already
     * appeared earlier in the list; for example, paths a, b, a return true at the third entry. An
     * empty list returns false.
     */
    private static boolean hasDuplicatePaths(ArrayList list)
	{
    	ArrayList newList = new ArrayList();
    	for(int i = 0; i < list.size(); i++)
    	{
    		FileEntry entry = (FileEntry)list.get(i);
    		if(entry.getInBackupJob().equals("ALL"))
    			return true;
    		String filename = entry.getFullPath();
    		if(newList.contains(filename))
    			return true;
    		newList.add(filename); 
    	}
    	return false;
	}
    	
       
    /**
     * Runs the restore task in a new thread.
     */
    public static void startRestoreTask(BackupContext appContext,
                                        RestoreFileSet set, 
                                        DecryptOptions params,
                                        String timeZoneOffset,
                                        EventDispatcher dispatcher)  
    {
        // currentTask is replaced before the new thread starts, so from then on stopCurrentTask
        // reaches this task rather than any earlier one.
        currentTask = new DeleteBackupFileTask(appContext, set, params, timeZoneOffset, dispatcher);
        new Thread(currentTask).start();
    }
    
    /**
     * Stops the current task, if any.
     */
    public static void stopCurrentTask() throws IOException
    {
        // Does nothing when no task has been started yet.
        if( currentTask != null ) currentTask.stopDeletion();
    }

    /**
     * Runs the listing task in a new thread.
     */
    public static void startListingTask(BackupContext appContext, 
                                        String bsetName,
                                        String backup,
                                        EventDispatcher dispatcher)
    {
        // Same thread hand-off as startRestoreTask, but using the listing constructor of
        // DeleteBackupFileTask.
        currentTask = new DeleteBackupFileTask(appContext, bsetName, backup, dispatcher);
        new Thread(currentTask).start();
    }

    /**
     * Lists the backup sets on the server, falling back to the context's backup sets on error.
     * @return lists of backup sets
     */
    public static Collection listBackupSets(BackupContext context)
    {
        // Every Exception is caught, including network and parse failures, so callers never see an
        // error and get the local profile's list instead.
        try
        {
            RestoreListCmd cmd = new RestoreListCmd(context);
            StringBuffer buf = new StringBuffer();
            String url = buf.append(context.getServerConfig().getBaseUrl()).append("listBackupSet.do").toString();
            HashMap params = new HashMap();
            
            // Add login and password
            ClientCredentials cc = context.getCredentials();
            String login = cc.getLoginName();
            String password = cc.getPassword();
            
            params.put("LOGIN", login);
            params.put("PWD", password);
            
            InputStream stream = cmd.doPost(url, params);
            
            try 
            {
                stream = new ChecksumInputStream(stream);
                return parseBackupSets(context, stream);
            }
            finally
            {
                stream.close();
            }                    
        }
        catch(Exception e)
        {
            return context.getProfile().getBackupSets();
        }
    }
    /**
     * Reads B elements directly under ROOT and keeps only those whose BSET name matches a backup
     * set in the local profile. Sets the server knows but the profile lacks are dropped silently,
     * and any other tag aborts with RestoreListException.
     */
    public static ArrayList parseBackupSets(BackupContext context, InputStream stream) 
        throws BackupException, RestoreListException
    {
        ArrayList list = new ArrayList();
        
        XmlParser parser = new XmlParser();
        XmlElement master = parser.parse(stream);
        XmlElement root = (XmlElement) master.getChildren().nextElement();
        parser.checkTag(root, "ROOT");
        
        Enumeration children = root.getChildren();
        while (children.hasMoreElements())
        {
            XmlElement node = (XmlElement) children.nextElement();
            
            addBackupSet(context, list, node);
        }
        
        return list;                
    }
    
    private static void addBackupSet(BackupContext context, ArrayList list, XmlElement node) throws RestoreListException
    {        
        String tagName = node.getName();        
        if (! "B".equals(tagName))
            throw new RestoreListException("[RestoreListCmd.addBackupSetlist] Tag='" + tagName + "' encountered.");
            
        String bsetName = node.getAttribute("BSET");
        
        BackupSet backupSet = context.getProfile().getBackupSet(bsetName);
        if( backupSet != null ) {
            list.add(backupSet);
        }
    }
	
	/**
	 * Sends a GetFileTreeInfoRequest instead of a form post, then loads the checksummed reply into
	 * a new BackupEntry.
	 */
	public static BackupEntry getFileTreeInfo(BackupContext appContext, RestoreFileSet set, String backupJob, 
			String folder, String timeZoneOffset)  
	throws IOException, InterruptedException, ParserConfigurationException, SAXException
	{
		// Add login and password
		ClientCredentials cc = appContext.getCredentials();
		String login = cc.getLoginName();
		String password = cc.getPassword();
		
		BackupBlock block = new GetFileTreeInfoRequest(login, password, set.getJobName(), backupJob, appContext, folder, timeZoneOffset);
		BackupEntry entry = new BackupEntry();		
		InputStream stream = block.send();
		try 
		{
			stream = new ChecksumInputStream(stream);
			// In debug mode the first reply is only saved to a file named after the folder and the
			// job. The request is then sent a second time, and that second reply is the one
			// loaded.
			if (debug)
			{
				File f = new File(folder);
				System.out.println("----- RemoteListCmd.getFileTreeInfo(): " + f.getName() +"\t job:"+backupJob);
	            
	            // copy stream to a backup file 
	            f = new File(set.getRestoreSetPath(), "fileTreeInfo--" + f.getName()+"__"+ backupJob +".xml");
	            DebugDump.saveToFile(stream, f.getAbsolutePath());
	            stream.close();	            
	            stream = block.send();
	            stream = new ChecksumInputStream(stream);
	        } // End of DEBUG
			
			entry.load(stream);
		}
		finally 
		{
			stream.close();
		}		
		return entry;
	}


}
