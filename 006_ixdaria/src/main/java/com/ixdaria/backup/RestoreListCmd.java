/*
 * Talks to the backup server to list what can be restored and to start a restore. The list calls
 * for dates, times, files and backup sets each build a parameter map with the connection login and
 * password plus request fields. Each then opens the reply through openStream, wraps it in
 * TolerantGzipInputStream and hands it to a static parse method. That method checks for a ROOT
 * element, turns children into entries and throws RestoreListException on an unexpected tag.
 * startRestore sends the selected and deleted entries of the configured job and feeds the reply to
 * a FileSetTreeDownloader. A static restoreTask field links the thread started by the start
 * methods to stopRestoreTask.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.encryptedio.XmlElement;
import com.ixdaria.encryptedio.XmlParser;
import com.ixdaria.encryptedio.XmlText;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.DebugDump;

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
    /**
     * Read once when the class loads, so setting the system property later does not change
     * debugEnabled.
     */
    private static final String debugProperty = System.getProperty("com.ixdaria.obc.core.action.RestoreListCmd.debug");

    /**
     * Turns on request dumping and stream spooling in startRestore and getFileTreeInfo. Any value
     * other than "true", in any letter case, leaves it off.
     */
    public static final boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);

    /**
     * Shared by every instance and thread. Each start method replaces it, so stopRestoreTask only
     * reaches the task started most recently.
     */
    private static RemoteDeleteTask restoreTask = null;

    public int count = 0;

    /**
     * Null when the one-argument constructor is used. startRestore reads it, so that path needs
     * the two-argument form.
     */
    protected BackupSetConfig restoreJob;

    /**
     * startRestore compares a SAXException's message with this text to tell a user interruption
     * from a parse error.
     */
    private String interruptedMessage = AppContext.getResources().getMessage("USER_INTERRUPTED");

    /**
     * Static and shared by all instances.
     */
    private static Comparator itemComparator = new RestoreItemComparator();

    private Comparator folderComparator = new FolderFirstComparator(this);
	/**
	 * 
	 * @param a AppContext
	 */
    public RestoreListCmd(AppContext a)
    {
    	this(a, null);
    }
	/**
	 * 
	 * @param a AppContext
	 * @param job BackupSetConfig
	 */
    public RestoreListCmd(AppContext a, BackupSetConfig job)
    {
        super(a);

        this.restoreJob = job;
    }
	/**
	 * 
	 * @param a AppContext
	 * @param bsetId String
	 * @return BackupDateList
	 * @throws ObcCmdException
	 * @throws RestoreListException
	 * @throws IOException
	 */
    public static BackupDateList listBackupDates(AppContext a, String bsetId) throws ObcCmdException, RestoreListException, IOException
    {
        // A short-lived instance is created only to supply openStream; listing needs no restore
        // job.
        RestoreListCmd listCmd = new RestoreListCmd(a);

        String url = new StringBuffer().append(AppContext.getServer().getBaseUrl()).append("listBackupJobDate.do").toString();

        HashMap params = new HashMap();

        BackupSetConnection c = a.getConnection();
        String login = c.getLogin();
        String pwd = c.getPassword();
        params.put("LOGIN", login);
        params.put("PWD", pwd);
        params.put("BSET", bsetId);

        // The request carries LOGIN, PWD and BSET, and the reply is read as an XML document that
        // may be gzip-compressed.
        InputStream in = listCmd.openStream(url, params);

        return RestoreListCmd.parseBackupDates(new TolerantGzipInputStream(in));
    }
	/**
	 * 
	 * @param in InputStream
	 * @return BackupDateList
	 * @throws ObcCmdException
	 * @throws RestoreListException
	 */
    public static BackupDateList parseBackupDates(InputStream in) throws ObcCmdException, RestoreListException
    {
        BackupDateList list = new BackupDateList(100, 100);

        // The document's first child must be ROOT; checkTag rejects anything else before any entry
        // is read.
        XmlElement requestElem = (XmlElement)(new XmlParser().parse(in).getChildren().nextElement());
        XmlParser.checkTag(requestElem, "ROOT");

        // the entries are the children of the first element under ROOT
        for (Enumeration back = ((XmlElement)(requestElem.getChildren().nextElement())).getChildren(); back.hasMoreElements();)
        {
            XmlElement elem = (XmlElement)(back.nextElement());

            addBackupDate(list, elem);
        }
        return list;
    }
	/**
	 * 
	 * @param list BackupDateList
	 * @param elem XmlElement
	 * @throws RestoreListException
	 */
    private static void addBackupDate(BackupDateList list, XmlElement elem) throws RestoreListException
    {
        String type = elem.getName();

        // Only D elements are accepted, and each adds its V attribute as one date string. Any
        // other tag aborts the whole parse, and nothing is returned.
        if (!"D".equals(type))
        {
            throw new RestoreListException(new StringBuffer().append("[RestoreListCmd.addlist] Tag='").append(type).append("' encountered.").toString());
        }

        list.add(elem.getAttribute("V"));
    }
	/**
	 * 
	 * @param a AppContext
	 * @param bsetId String
	 * @param date String
	 * @throws ObcCmdException
	 * @throws RestoreListException
	 * @throws IOException
	 */
    public static BackupTimeList listBackupJobTimes(AppContext a, String bsetId, String date) throws ObcCmdException, RestoreListException, IOException
    {
        RestoreListCmd listCmd = new RestoreListCmd(a);

        String url = new StringBuffer().append(AppContext.getServer().getBaseUrl()).append("listBackupJobTime.do").toString();

        HashMap params = new HashMap();

        BackupSetConnection c = a.getConnection();
        String login = c.getLogin();
        String pwd = c.getPassword();
        params.put("LOGIN", login);
        params.put("PWD", pwd);
        params.put("BSET", bsetId);
        // YEARMONTHDAY limits the reply to the jobs of one day. The same date string is then
        // passed to the parser as the key prefix.
        params.put("YEARMONTHDAY", date);

        InputStream in = listCmd.openStream(url, params);

        // The date goes into the parameter named bsetId, so every listed time key starts with the
        // date.
        return RestoreListCmd.parseBackupJobTimes(new TolerantGzipInputStream(in), date);
    }
	/**
	 * 
	 * @param in InputStream
	 * @param bsetId String
	 * @return BackupTimeList
	 * @throws ObcCmdException
	 * @throws RestoreListException
	 */
    public static BackupTimeList parseBackupJobTimes(InputStream in, String bsetId) throws ObcCmdException, RestoreListException
    {
        BackupTimeList list = new BackupTimeList(100, 100);

        XmlElement requestElem = (XmlElement)(new XmlParser().parse(in).getChildren().nextElement());
        XmlParser.checkTag(requestElem, "ROOT");

        // the entries are the children of the first element under ROOT
        for (Enumeration back = ((XmlElement)(requestElem.getChildren().nextElement())).getChildren(); back.hasMoreElements();)
        {
            XmlElement elem = (XmlElement)(back.nextElement());

            RestoreListCmd.addBackupJobTime(bsetId, list, elem);
        }
        return list;
    }
	/**
	 * 
	 * @param bsetId String
	 * @param list BackupTimeList
	 * @param elem XmlElement
	 * @throws RestoreListException
	 */
    private static void addBackupJobTime(String bsetId, BackupTimeList list, XmlElement elem) throws RestoreListException
    {
        String type = elem.getName();
        // Only T elements are accepted. The key joins the prefix and V with a dash and is paired
        // with the L attribute. Example: prefix P and V of 1 give the key P-1.
        if (!"T".equals(type))
        {
            throw new RestoreListException(new StringBuffer().append("[RestoreListCmd.addlist] Tag='").append(type).append("' encountered.").toString());
        }

        list.add(new StringBuffer().append(bsetId).append("-").append(elem.getAttribute("V")).toString(), elem.getAttribute("L"));
    }
	/**
	 * 
	 * @param a AppContext
	 * @return String
	 */
    protected String getListFileUrl(AppContext a)
    {
        // Protected and non-static, so fetchFileList uses a subclass override of the list action
        // URL.
        return new StringBuffer().append(AppContext.getServer().getBaseUrl()).append("listBackupFile.do").toString();
    }
	/**
	 * 
	 * @param a AppContext
	 * @param dirPath String
	 * @param bsetId String 
	 * @param bjobId String
	 * @param listType String
	 * @param timestamp String
	 * @throws ObcCmdException
	 * @throws RestoreListException
	 * @throws IOException
	 * @return Collection
	 */
    public static Collection listBackupFiles(AppContext a, String dirPath, String bsetId, String bjobId, String listType, String timestamp)
        throws ObcCmdException, RestoreListException, IOException
    {
        Vector list = new Vector(10, 100);

        // Page 0 with an item amount of -1 and no filter. The server's item count returned by
        // listFilesInto is dropped here, and only the filled vector is returned.
        listFilesInto(a, list, dirPath, bsetId, bjobId, 0, -1, listType, null, timestamp);

        return list;
    }
	
	/**
	 * 
	 * @param a AppContext 
	 * @param list List
	 * @param dirPath String
	 * @param bsetId String
	 * @param bjobId String
	 * @param startPage int
	 * @param pageItemAmt int 
	 * @param listType String
	 * @param filter FileFilter
	 * @param timestamp String
	 * @throws ObcCmdException
	 * @throws RestoreListException
	 * @throws IOException
	 * @return int
	 */
    public static int listFilesInto(AppContext a, List list, String dirPath, String bsetId, String bjobId, int startPage, int pageItemAmt, 
    		String listType, FileFilter filter, String timestamp) throws ObcCmdException, RestoreListException, IOException
    {
    	// Always a base-class instance, so a subclass override of getListFileUrl has no effect on
    	// this static path.
    	RestoreListCmd listCmd = new RestoreListCmd(a); // Restore set
    			// undetermined
    	return listCmd.fetchFileList(a, list, dirPath, bsetId, bjobId, startPage, pageItemAmt, listType, filter, timestamp);
    }
	/**
	 * 
	 * @param a AppContext 
	 * @param list List
	 * @param dirPath String
	 * @param bsetId String
	 * @param bjobId String
	 * @param startPage int
	 * @param pageItemAmt int 
	 * @param listType String
	 * @param filter FileFilter
	 * @param timestamp String
	 * @throws ObcCmdException
	 * @throws RestoreListException
	 * @throws IOException
	 * @return int
	 */
    public int fetchFileList(AppContext a, List list, String dirPath, String bsetId, String bjobId, int startPage, int pageItemAmt,
        String listType, FileFilter filter, String timestamp) throws ObcCmdException, RestoreListException, IOException
    {
        String url = getListFileUrl(a);

        HashMap params = new HashMap();

        BackupSetConnection c = a.getConnection();
        String login = c.getLogin();
        String pwd = c.getPassword();
        params.put("LOGIN", login);
        params.put("PWD", pwd);
        params.put("BSET", bsetId);
        params.put("BJOB", bjobId);
        params.put("DIR", dirPath);
        params.put("START_PAGE", new Integer(startPage));
        params.put("ROWS_PER_PAGE", new Integer(pageItemAmt));
        params.put("VIEW", timestamp);

        // START_PT is the zero-based offset of the first row. Example: page 3 with 50 rows per
        // page gives (3-1)*50 = 100, while page 0 or below gives 0.
        int startIdx = 0;
        if (startPage > 0)
        {
            startIdx = (startPage - 1) * pageItemAmt;
        }
        params.put("START_PT", new Integer(startIdx));
        // Both the page form (START_PAGE, ROWS_PER_PAGE) and the offset form (START_PT, LIST_AMT)
        // are sent with the same amount.
        params.put("LIST_AMT", new Integer(pageItemAmt));
        params.put("LIST_TYPE", listType);
        params.put("ver", "3.0.0");

        // The four match fields are sent only when a filter is given; startRestore sets the same
        // four.
        if (filter != null)
        {
            params.put("useMatching", "F");
            params.put("matchPattern", filter.getMatchPattern());
            params.put("matchType", filter.getMatchType());
            params.put("matchTarget", filter.getMatchTarget());
        }

        InputStream in = openStream(url, params);

        // Parsed entries are appended to the caller's list, which is not cleared first. The return
        // value is the server's total count, not the number of entries added.
        return RestoreListCmd.parseFileList(new TolerantGzipInputStream(in), list);
    }
	/**
	 * 
	 * @param in InputStream 
	 * @param list List
	 * @throws ObcCmdException
	 * @throws RestoreListException
	 * @throws IOException
	 * @return int 
	 */
    protected static int parseFileList(InputStream in, List list) throws ObcCmdException, RestoreListException, IOException
    {
        // Stays -1 when the reply has no ITEM_COUNT element or its COUNT attribute cannot be
        // parsed as an int.
        int itemCount = -1;

        XmlElement requestElem = (XmlElement)(new XmlParser().parse(in).getChildren().nextElement());
        XmlParser.checkTag(requestElem, "ROOT");

        // Unlike the date and time lists, the children of ROOT are read directly, in document
        // order.
        for (Enumeration back = requestElem.getChildren(); back.hasMoreElements();)
        {
            XmlElement elem = (XmlElement)(back.nextElement());

            String type = elem.getName();
            if ("ITEM_COUNT".equals(type))
            {
                try
                {
                    itemCount = Integer.parseInt(elem.getAttribute("COUNT"));
                }
                catch (Exception ex)
                {
                    itemCount = -1;
                }
            }
            else if (list.indexOf(elem) == 0)
            {
                continue;
            }
            else
            {
                // Every other child either becomes a file entry or makes addFileEntry throw.
                addFileEntry(list, elem);
            }
        }
        return itemCount;
    }
	/**
	 * 
	 * @param list Collection
	 * @param elem XmlElement
	 * @throws RestoreListException
	 * @throws IOException
	 */
    private static void addFileEntry(Collection list, XmlElement elem) throws RestoreListException, IOException
    {
        String errTag = "Err";
        String type = elem.getName();
        // An Err element with a child is thrown as an IOException carrying that child's text. An
        // empty Err falls through to the tag check below and is reported as an unexpected tag.
        if (errTag.equals(type) && !elem.isEmpty())
        {
            Enumeration a = elem.getChildren();

            if (a.hasMoreElements())
            {
                String errMsg = ((XmlText)(a.nextElement())).getText();
                throw new IOException(errMsg);
            }
        }
        if (!"F".equals(type))
        {
            throw new RestoreListException(new StringBuffer().append("[RestoreListCmd.add] Tag='").append(type).append("' encountered.").toString());
        }

        // Each flag is true only for the exact value Y; a missing attribute counts as not encoded.
        boolean isEncryptedFilename = "Y".equals(elem.getAttribute("ENCRYPT"));
        boolean isEncryptedEmailSubject = "Y".equals(elem.getAttribute("EMSUB"));
        boolean isEncryptedEmailTo = "Y".equals(elem.getAttribute("EMTO"));
        boolean isEncryptedEmailFrom = "Y".equals(elem.getAttribute("EMFROM"));

        String emailDateRecv = elem.getAttribute("E");

        String jobId = elem.getAttribute("J");
        String name = elem.getAttribute("N");
        String size = elem.getAttribute("S");
        String time = elem.getAttribute("T");

        String date = elem.getAttribute("C");
        String year = elem.getAttribute("Y");
        String owner = elem.getAttribute("O");
        boolean exists = "Y".equals(elem.getAttribute("D"));

        String emailOrigTime = elem.getAttribute("B");
        String rootDir = elem.getAttribute("R");
        String origSize = elem.getAttribute("Z");
        // A missing Z attribute means an original size of 0.
        long originalSize = (origSize == null) ? 0 : Long.parseLong(origSize);
        String fileIndexType = elem.getAttribute("FT");
        // When DJOB is absent, the job folder format defaults to yyyy-MM-dd-HH-mm-ss.
        String jobFolderFormat = elem.getAttribute("DJOB") == null ? "yyyy-MM-dd-HH-mm-ss" : elem.getAttribute("DJOB");
        String messageId = elem.getAttribute("MID");
        String emailFrom = elem.getAttribute("MFROM");
        String emailTo = elem.getAttribute("MTO");
        String emailSubject = elem.getAttribute("MSUB");
        String dateReceived = elem.getAttribute("MRDATE");
        String dateSent = elem.getAttribute("MSDATE");

        String folderPathMaxItemAmtType = elem.getAttribute("FPMIT");
        String entryType = elem.getAttribute("ETYPE");
        String originalEntrySize = elem.getAttribute("AOSIZE");
        // Unlike Z, AOSIZE maps both a missing value and an empty value to 0 before parsing.
        long aggregatedOriginalSize = (originalEntrySize == null) ? 0 : "".equals(originalEntrySize) ? 0 : Long.parseLong(originalEntrySize);

        String serverSideBackupFileSystemType = elem.getAttribute("FILE_SYSTEM_OBJECT_TYPE");
        String compressedFileName = elem.getAttribute("FILE_SYSTEM_OBJECT_TARGET_PATH");
        String compressedFileType = elem.getAttribute("FILE_SYSTEM_OBJECT_TARGET_TYPE");
        String compressedFileCanonicalPath = elem.getAttribute("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH");

        // decode filename if necessary
        if (isEncryptedFilename)
        {
            // Flagged fields arrive Base64-encoded and are decoded from UTF-8 bytes. Unflagged
            // fields are used as received.
            byte a[] = Base64Codec.decode(name);
            name = new String(a, "UTF8");
        }

        // decode email from if necessary
        if (isEncryptedEmailFrom)
        {
            byte a[] = Base64Codec.decode(emailFrom);
            emailFrom = new String(a, "UTF8");
        }

        // decode email to if necessary
        if (isEncryptedEmailTo)
        {
            byte a[] = Base64Codec.decode(emailTo);
            emailTo = new String(a, "UTF8");
        }

        // decode email subject if necessary
        if (isEncryptedEmailSubject)
        {
            byte a[] = Base64Codec.decode(emailSubject);
            emailSubject = new String(a, "UTF8");
        }

        // Size and owner are parsed with Long.parseLong, so the S and O attributes must be present
        // and numeric. The aggregated size is passed on as a decimal string.
        BackupFileEntry entry = new BackupFileEntry(null, year, jobFolderFormat, name, time, 0L, date, true, "",
                Long.parseLong(size), Long.parseLong(owner), jobId, 0, 0, emailOrigTime, messageId, emailFrom, emailTo, emailSubject,
                dateReceived, dateSent, folderPathMaxItemAmtType, entryType, Long.toString(aggregatedOriginalSize), "");

        // A value of -1 marks a missing or empty FILE_SYSTEM_OBJECT_TYPE. It is then replaced by
        // the type the new entry already reports.
        byte sbs_fileType = (serverSideBackupFileSystemType != null && !"".equals(serverSideBackupFileSystemType))? Byte.parseByte(serverSideBackupFileSystemType):(byte)-1;

        if(sbs_fileType == (byte)-1)
        {
            sbs_fileType = entry.getFileSystemObjectType();
        }

        // The target type is 1 when there is no target path or the type is missing or empty.
        // Otherwise it is parsed as a byte.
        byte cfpType = (compressedFileName != null && compressedFileType != null && !"".equals(compressedFileType))? Byte.parseByte(compressedFileType):(byte)1;

        // An entry is marked available when D is anything but Y.
        entry.setAvailable(!exists);
        entry.setOriginalSize(originalSize);
        entry.setRootDir(rootDir);
        entry.setFileIndexType(fileIndexType);

        entry.setFileSystemObjectType(sbs_fileType);
        entry.setTargetPath(compressedFileName);
        entry.setTargetType(cfpType);
        entry.setTargetCanonicalPath(compressedFileCanonicalPath);

        list.add(entry);
    }
	/**
	 * 
	 * @param task RestoreTask
	 * @param filter FileFilter
	 * @param useDeltaPath boolean
	 * @param followLink boolean
	 * @param tempRootDir String
	 * @param fileDownloader FileSetTreeDownloader
	 * @throws BackupSetException2
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws ParserConfigurationException
	 * @throws SAXException 
	 */
    public void startRestore(RestoreTask task, FileFilter filter, boolean useDeltaPath, boolean followLink, String tempRootDir, FileSetTreeDownloader fileDownloader) throws BackupSetException2, IOException,
            InterruptedException, ParserConfigurationException, SAXException
    {
        // Unlike the static list calls, this uses the context of this instance and needs
        // restoreJob to be set.
        BackupSetConnection c = context.getConnection();
        String login = c.getLogin();
        String pwd = c.getPassword();

        StringBuffer buf = new StringBuffer();

        String baseUrl = buf.append(AppContext.getServer().getBaseUrl()).append("startRestore.do").toString();
        // When the backup job id is empty, each entry's timestamp is appended to its parameter
        // value below.
        String bjobId = restoreJob.getBackupJobId();

        ArrayList sourceFiles = restoreJob.getSourceFiles();

        ArrayList deletedFiles = restoreJob.getDeletedFiles();
        HashMap params = new HashMap();

        params.put("LOGIN", login);
        params.put("PWD", pwd);
        params.put("BSET", restoreJob.getBackupSetId());
        //restore job and backup job worker's id
        params.put("BJOB", bjobId);
        params.put("RJOB", task.restoreJobId);

        //send protocol version to Server
        params.put("ver", "3.0.0");

        // Selected entries become S1, S2 and so on in list order. Each value is the name, suffix,
        // job id and type flag joined with no separator. Example: two source files with a
        // non-empty job id add S1 and S2, neither with a timestamp.
        for (int i = 0; i < sourceFiles.size(); i++)
        {
            BackupFileEntry entry = (BackupFileEntry) sourceFiles.get(i);

            params.put(new StringBuffer().append("S").append(i + 1).toString(),
                    new StringBuffer().append(entry.getName()).append(entry.getSuffix()).append(entry.getJobId()).append(entry.getTypeFlag()).append(bjobId.equals("") ? entry.getTimestamp() : "").toString());
        }

        // Deleted entries are numbered separately as D1, D2 and so on, in the same format.
        for (int i = 0; i < deletedFiles.size(); i++)
        {
            BackupFileEntry entry = (BackupFileEntry) deletedFiles.get(i);

            params.put(new StringBuffer().append("D").append(i + 1).toString(),
                    new StringBuffer().append(entry.getName()).append(entry.getSuffix()).append(entry.getJobId()).append(entry.getTypeFlag()).append(bjobId.equals("") ? entry.getTimestamp() : "").toString());
        }

        if (filter != null)
        {
            params.put("useMatching", "F");
            params.put("matchPattern", filter.getMatchPattern());
            params.put("matchType", filter.getMatchType());
            params.put("matchTarget", filter.getMatchTarget());
        }

        // Merged delta paths are requested only when no two source entries share a name and none
        // has the job id ALL.
        if (useDeltaPath && !containsDuplicateName(sourceFiles))
        {
            params.put("MERGE_DELTA", "Y");
        }

        if (followLink)
            params.put("FOLLOW_LINK", "Y");

        // This check comes before any request is sent. It lies outside the try below, so the
        // caller receives this SAXException as it is.
        if (RestoreFilesCmd.isRestoreDisabled())
        {   
            throw new SAXException(interruptedMessage);
        }
        // ProcessHelper runs the request for the given task and returns the raw reply stream.
        InputStream rawIn = new ProcessHelper(this, baseUrl, params).execute(task);

        InputStream in = new TolerantGzipInputStream(rawIn);

        // In debug mode the first reply is spooled to RestoreList.xml and fully read, so a stream
        // for parsing has to be obtained again below.
        if (debugEnabled)
        {
            if (!restoreJob.getTempDir().exists())
            {
                FileOps.createDirs(restoreJob.getTempDir(), true);
            }
            // keep the password out of the request dump
            HashMap dumpParams = new HashMap(params);
            dumpParams.put("PWD", "******");
            DebugDump.dumpRequest(baseUrl, dumpParams, new File(restoreJob.getTempDir(), "RequestDump.log").getAbsolutePath());

            File file = new File(restoreJob.getTempDir(), "RestoreList.xml");
            System.out.println(new StringBuffer().append("Spool Stream to file: ").append(file.getAbsolutePath()).toString());
            DebugDump.dumpStream(in, file.getAbsolutePath());
            in.close();

            // a local replacement list is used instead of a second request when present
            File file2 = new File(restoreJob.getTempDir(), "RestoreList-cheat.xml");
            if (file2.exists())
            {
                in = new FileInputStream(file2);
            }
            else
            {
                // With no local list file, the same request is sent a second time.
                rawIn = openStream(baseUrl, params);
                in = new TolerantGzipInputStream(rawIn);
            }

        } // debug option
        
        try
        {
            // Checked again just before parsing, after any debug spooling.
            if (RestoreFilesCmd.isRestoreDisabled())
            {   
                throw new SAXException(interruptedMessage);
            }

            // The caller's downloader parses the reply XML.
            fileDownloader.parse(in);
        }
        catch (SocketException e)
        {
            // On a socket error the downloader is reset, and the method calls itself with the same
            // arguments to rebuild and resend the whole request. Each further socket error repeats
            // this.
            if (fileDownloader != null)
            {
                fileDownloader.reset();
            }

            startRestore(task, filter, useDeltaPath, followLink, tempRootDir, fileDownloader);
        }
        catch(org.xml.sax.SAXException sax)
        {
        	// Only the interruption message is turned into BackupSetException2; other parse errors
        	// are rethrown unchanged.
        	if (interruptedMessage.equals(sax.getMessage()))
        	{
        		throw new BackupSetException2(sax.getMessage());
        	}

            throw sax;
        }
        finally
        {
            // Closes the stream of this attempt, including when a retry or an exception leaves the
            // method.
            in.close();
        }

    }
	/**
	 * 
	 * @return String
	 */
    public String getRequestPath()
    {
        // Returns null; the URLs in this class are built from the server base URL instead.
        return null;
    }
	/**
	 * 
	 * @param list ArrayList
	 * @return boolean    
	 */    
    private static boolean containsDuplicateName(ArrayList list)
    {
        // Check the file list first
        ArrayList fileNameList = new ArrayList();

        // Returns true at once for any entry with job id ALL, or at the first repeated name.
        // Example: names a, b, a return true at the third entry. The ArrayList contains check
        // makes the scan quadratic in the number of entries.
        for (int i = 0; i < list.size(); i++)
        {
            BackupFileEntry entry = (BackupFileEntry) list.get(i);
            if (entry.getJobId().equals("ALL"))
            {
                return true;
            }
            String entryName = entry.getName();
            if (fileNameList.contains(entryName))
            {
                return true;
            }
            fileNameList.add(entryName);
        }
        return false;
    }
	/**
	 * Starts the restore task in a new thread
	 * 
	 * @param a AppContext 
	 * @param job BackupSetConfig
	 * @param params FileFilter 
	 * @param tempRootDir String - temporary restored path
	 * @param progressListener ProgressListener
     */     
    public static void startRestoreTask(AppContext a, BackupSetConfig job, FileFilter params, String tempRootDir,
            ProgressListener progressListener)
    {
        // The shared reference is replaced before the thread starts, so a later stopRestoreTask
        // reaches this task.
        restoreTask = new RemoteDeleteTask(a, job, params, tempRootDir, progressListener);
        new Thread(restoreTask).start();
    }
	/**
	 * Stop restore process
     */
    public static void stopRestoreTask() throws IOException
    {
        // Does nothing when no task has been started yet.
        if (restoreTask != null)
        {
            restoreTask.stop();
        }
    }
	/**
	 * 
	 * @param a AppContext
	 * @param bsetId String
	 * @param bjobId String
	 * @param progressListener ProgressListener
	 */
    public static void startRemoteRestoreTask(AppContext a, String bsetId, String bjobId, ProgressListener progressListener)
    {
        // Works like startRestoreTask, but the task is built from set and job ids instead of a job
        // config.
        restoreTask = new RemoteDeleteTask(a, bsetId, bjobId, progressListener);
        new Thread(restoreTask).start();
    }
	/**
	 * 
	 * @param a AppContext
	 * @return Collection
	 */
    public static Collection listBackupSets(AppContext a)
    {
    	// Any exception, network or parse, is swallowed, and the backup sets known to the local
    	// manager are returned instead.
    	try
    	{
    		RestoreListCmd listCmd = new RestoreListCmd(a);

	        String url = new StringBuffer().append(AppContext.getServer().getBaseUrl()).append("listBackupSet.do").toString();
	
	        HashMap params = new HashMap();
	
	        BackupSetConnection c = a.getConnection();
	        String login = c.getLogin();
	        String pwd = c.getPassword();
	        params.put("LOGIN", login);
	        params.put("PWD", pwd);
	
	        InputStream in = listCmd.openStream(url, params);
	
	        return RestoreListCmd.parseBackupSets(a, new TolerantGzipInputStream(in));
    	}
    	catch(Exception e)
    	{
			return a.getBackupSetManager().getBackupSets();
    	}
    }
	/**
	 * 
	 * @param a AppContext
	 * @param in InputStream
	 * @return ArrayList
	 * @throws ObcCmdException
	 * @throws RestoreListException
	 */
    public static ArrayList parseBackupSets(AppContext a, InputStream in) throws ObcCmdException, RestoreListException
    {
        ArrayList list = new ArrayList();

        XmlElement requestElem = (XmlElement)(new XmlParser().parse(in).getChildren().nextElement());
        XmlParser.checkTag(requestElem, "ROOT");

        // Each child must be a B element, and its BSET id is looked up in the local manager.
        for (Enumeration back = requestElem.getChildren(); back.hasMoreElements();)
        {
            XmlElement elem = (XmlElement)(back.nextElement());

            RestoreListCmd.addBackupSet(a, list, elem);
        }
        return list;
    }
	/**
	 * 
	 * @param a AppContext
	 * @param list ArrayList
	 * @param elem XmlElement
	 * @throws RestoreListException
	 */
    private static void addBackupSet(AppContext a, ArrayList list, XmlElement elem) throws RestoreListException
    {
        String type = elem.getName();

        if (!"B".equals(type))
        {
            throw new RestoreListException(new StringBuffer().append("[RestoreListCmd.addBackupSetlist] Tag='").append(type).append("' encountered.").toString());
        }

        String bsetId = elem.getAttribute("BSET");

        BackupSet b = a.getBackupSetManager().getBackupSet(bsetId);
        // Sets that the server lists but the local manager does not know are skipped silently, so
        // the result holds only locally known sets.
        if (b != null)
        {
            list.add(b);
        }
    }
	/**	 
	 * @param a AppContext
	 * @param backupJob BackupSetConfig
	 * @param backupSetId String
	 * @param backupJobId String
	 * @param filePath String
	 * @exception IOException
	 * @exception InterruptedException
	 * @exception ParserConfigurationException
	 * @exception SAXException
     */
    public static BackupInfo getFileTreeInfo(AppContext a, BackupSetConfig backupJob, String backupSetId, String backupJobId, String filePath) throws IOException,
            InterruptedException, ParserConfigurationException, SAXException
    {
        BackupSetConnection c = a.getConnection();
        String login = c.getLogin();
        String pwd = c.getPassword();

        // backupJob supplies its own set id; the remaining ids and the path are passed to
        // RemoteListRequest as given.
        BackupBlock request = new RemoteListRequest(login, pwd, backupJob.getBackupSetId(), backupSetId, a, backupJobId, filePath);

        InputStream in = request.getResponseStream();

        InputStream in0 = new TolerantGzipInputStream(in);

        // The debug dump reads the first stream to its end, so a second getResponseStream call
        // supplies the stream that is loaded.
        if (debugEnabled)
        {
            // File is used only to take the last path component of backupJobId for the dump file
            // name.
            File file = new File(backupJobId);
            System.out.println(new StringBuffer().append("----- RemoteListCmd.getFileTreeInfo(): ").append(file.getName()).append("\t job:").append(backupSetId).toString());
            DebugDump.dumpStream(in0, new File(backupJob.getTempDir(), new StringBuffer().append("fileTreeInfo--").append(file.getName()).append("__").append(backupSetId).append(".xml").toString()).getAbsolutePath());

            in = request.getResponseStream();
            in0 = new TolerantGzipInputStream(in);
        }

        BackupInfo fileNode = new BackupInfo();
        try
        {
            // The stream is closed even when loading fails.
            fileNode.load(in0);
        }
        finally
        {
            in0.close();
        }
        return fileNode;
    }
}
