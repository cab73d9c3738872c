/*
 * Drives a server-side deletion of backup data over HTTP and relays its progress. execute posts a
 * delete request that must return a session id. It then polls a refresh endpoint, first after 5
 * seconds and then every 2, until the server reports finishedDeleting or stopDeletion is called.
 * The deleted and failed paths from each poll are sorted by item number and sent to the
 * dispatcher, where the DeleteEventListener registered for the run writes them to the DeleteLog.
 * The finished flag, the two counters and the status message are shared by the polling thread,
 * stopDeletion and that listener; the status message decides the log level of the final stop line.
 */
package com.ixdaria.encryptedio;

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

public class DeleteBackupFileTask extends ServerRequest
    implements Runnable
{

    /**
     * Deletes a whole backup set by name: backupSet stays null, so the request carries only BSET.
     */
    public DeleteBackupFileTask(com.ixdaria.obc.core.BackupContext backupcontext, String bsetName, String logId, EventDispatcher eventdispatcher)
    {
        super(backupcontext);
        eventListener = new DeleteEventListener(this);
        backupSet = null;
        sessionId = null;
        finished = false;
        deletedCount = 0L;
        failedCount = 0L;
        backupSetId = null;
        statusMessage = obcRes.getMessage("RS_DELETE_STOP_SUCCESS");
        context2 = backupcontext;
        ClientCredentials clientcredentials = backupcontext.getCredentials();
        login = clientcredentials.getLogin();
        password = clientcredentials.getPassword();
        backupSetId = bsetName;
        progressListener = eventdispatcher;
        statusReporter = new DeleteLog(bsetName, logId, backupcontext);
    }

    /**
     * Deletes a selection: the file set's included and excluded entries, plus the optional match
     * filter, go into the request, and the log is named after the set's job name.
     */
    public DeleteBackupFileTask(com.ixdaria.obc.core.BackupContext backupcontext, RestoreFileSet restorefileset, DecryptOptions matchoptions, String logId, EventDispatcher eventdispatcher)
    {
        super(backupcontext);
        eventListener = new DeleteEventListener(this);
        backupSet = null;
        sessionId = null;
        finished = false;
        deletedCount = 0L;
        failedCount = 0L;
        backupSetId = null;
        statusMessage = obcRes.getMessage("RS_DELETE_STOP_SUCCESS");
        context2 = backupcontext;
        ClientCredentials clientcredentials = backupcontext.getCredentials();
        login = clientcredentials.getLogin();
        password = clientcredentials.getPassword();
        backupSet = restorefileset;
        matchFilter = matchoptions;
        progressListener = eventdispatcher;
        statusReporter = new DeleteLog(restorefileset.getJobName(), logId, backupcontext);
    }

    public void run()
    {
        execute();
    }

    public void execute()
    {
        // The log is opened and the listener registered before any request, and the finally block
        // undoes both, so every path writes a stop line and ends with onDone.
        statusReporter.open();
        progressListener.addListener(eventListener);
        try
        {
            resetCounters();
            // False when no session id came back; polling is then skipped and the default success
            // message is reported.
            if(sendDeleteRequest())
            {
                timer = new com.ixdaria.afc.util.SignalGate();
                // The first poll waits up to 5 seconds, and stopDeletion signals the gate to cut
                // any wait short.
                timer.awaitSignal(5000L);
                // Poll the server for progress until the deletion finishes or is stopped
                do
                {
                    // Set by parseStatus on finishedDeleting, by a successful sendStop or by
                    // stopDeletion; it is checked before each poll, so the loop ends on its next
                    // pass.
                    if(finished)
                        break;
                    try
                    {
                        refreshStatus();
                    }
                    catch(Exception e)
                    {
                        // A failed poll is only printed: polling continues and the counters keep
                        // their values.
                        e.printStackTrace();
                    }
                    timer.awaitSignal(2000L);
                } while(true);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Reached when the delete request itself fails, because errors inside the loop are
            // caught there; the stop line becomes an error.
            statusMessage = obcRes.getMessage("RS_DELETE_STOP_SUCCESS_WITH_ERROR");
        }
        finally
        {
            // reportStop picks the log level from whichever message was set last, including one
            // set by the listener's onAlert.
            reportStop(statusMessage);
            statusReporter.close();
            progressListener.removeListener(eventListener);
            progressListener.onDone("");
        }
    }

    private boolean sendDeleteRequest()
        throws BackupException, IOException
    {
        String message = obcRes.getMessage("RS_DELETE_CMD_START_MSG");
        // Announces the start to the dispatcher both as a message and as an attribute.
        progressListener.onMessage(message);
        progressListener.onAttribute(message, "");
        String url = context2.getServerInfo().getUrlPrefix() + "deleteBackupFile.do";
        HashMap params = new HashMap();
        params.put("LOGIN", login);
        params.put("PWD", password);
        if(backupSet == null)
        {
            params.put("BSET", backupSetId);
        } else
        {
            String backupJob = backupSet.getBackupJob();
            ArrayList includedFiles = backupSet.getIncludedFiles();
            ArrayList excludedFiles = backupSet.getExcludedFiles();
            params.put("BSET", backupSet.getJobName());
            params.put("BJOB", backupJob);
            for(int i = 0; i < includedFiles.size(); i++)
            {
                FileEntry entry = (FileEntry)includedFiles.get(i);
                // Fields are joined with no separator, in the order full path, backup job,
                // in-backup-job, type. Included entries get keys S1, S2 and so on and excluded
                // ones D1, D2 and so on, numbered from 1 in list order; a third included file goes
                // in as S3.
                String value = (new StringBuffer()).append(entry.getFullPath()).append(entry.getBackupJob()).append(entry.getInBackupJob()).append(entry.getType()).toString();
                params.put((new StringBuffer()).append("S").append(i + 1).toString(), value);
            }

            for(int j = 0; j < excludedFiles.size(); j++)
            {
                FileEntry entry = (FileEntry)excludedFiles.get(j);
                String value = (new StringBuffer()).append(entry.getFullPath()).append(entry.getBackupJob()).append(entry.getInBackupJob()).append(entry.getType()).toString();
                params.put((new StringBuffer()).append("D").append(j + 1).toString(), value);
            }

            if(matchFilter != null)
            {
                // When a filter is given, its pattern, match type and target are sent, with
                // useMatching set to "F".
                params.put("useMatching", "F");
                params.put("matchPattern", matchFilter.getPattern());
                params.put("matchType", matchFilter.getMatchType());
                params.put("matchTarget", matchFilter.getMatchTarget());
            }
        }
        params.put("ver", "9.0.0");
        InputStream in = doPost(url, params);
        boolean sessionOpened;
        try
        {
            in = new ChecksumInputStream(in);
            // The checksum wrapper replaces in, so the finally block closes the wrapper and not
            // the raw stream.
            sessionOpened = parseSessionId(in);
        }
        finally
        {
            in.close();
        }
        return sessionOpened;
    }

    private boolean parseSessionId(InputStream in)
        throws BackupException
    {
        // Only the first top-level element is read, and it must be named ROOT. The first child
        // with no Err text and a non-empty SESSION_ID supplies the id and later children are
        // ignored; false means no child qualified.
        XmlParser parser = new XmlParser();
        Enumeration roots = parser.parse(in).elements();
        XmlElement root = (XmlElement)roots.nextElement();
        XmlParser.checkName(root, "ROOT");
        for(Enumeration children = root.elements(); children.hasMoreElements();)
        {
            XmlElement child = (XmlElement)children.nextElement();
            String error = XmlParser.getChildText(child, "Err");
            if("".equals(error) || error == null)
            {
                String id = XmlParser.getChildText(child, "SESSION_ID");
                if(id != null && !"".equals(id))
                {
                    sessionId = id;
                    return true;
                }
            }
        }

        return false;
    }

    private boolean sendStop()
        throws IOException
    {
        // JSESSIONID ties the stop to the running deletion, and it is sent only once a session id
        // is known.
        String url = context2.getServerInfo().getUrlPrefix() + "stopDeleteBackupFile.do";
        HashMap params = new HashMap();
        Hashtable sessionParams = new Hashtable();
        if(sessionId != null)
            sessionParams.put("JSESSIONID", sessionId);
        params.put("LOGIN", login);
        params.put("PWD", password);
        InputStream in = doPost(url, params, sessionParams);
        boolean stopped;
        try
        {
            in = new ChecksumInputStream(in);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            try
            {
                String line;
                // Only the first response line is read, and it must equal the OK reply exactly;
                // then finished is set so polling ends. Any other line is printed and false is
                // returned.
                if("<Reply><OK/></Reply>".equals(line = reader.readLine()))
                {
                    finished = true;
                    stopped = true;
                } else
                {
                    System.out.println(line);
                    stopped = false;
                }
            }
            finally
            {
                reader.close();
            }
        }
        finally
        {
            in.close();
        }
        return stopped;
    }

    private void refreshStatus()
        throws BackupException, IOException
    {
        String url = context2.getServerInfo().getUrlPrefix() + "refreshDeleteBackupFile.do";
        HashMap params = new HashMap();
        Hashtable sessionParams = new Hashtable();
        if(sessionId != null)
            sessionParams.put("JSESSIONID", sessionId);
        params.put("LOGIN", login);
        params.put("PWD", password);
        // Every poll carries the running totals of the deleted and failed paths reported so far.
        params.put("DELETED", new Long(deletedCount));
        params.put("FAILED", new Long(failedCount));

        InputStream in = doPost(url, params, sessionParams);
        try
        {
            in = new ChecksumInputStream(in);
            parseStatus(in);
        }
        finally
        {
            in.close();
        }
    }

    private void parseStatus(InputStream in)
        throws BackupException, IOException
    {
        // Children are handled in document order, and all paths from this reply are gathered into
        // one list so they can be reported in number order.
        ArrayList entries = new ArrayList();
        XmlParser parser = new XmlParser();
        Enumeration roots = parser.parse(in).elements();
        XmlElement root = (XmlElement)roots.nextElement();
        XmlParser.checkName(root, "ROOT");
        Enumeration children = root.elements();
        String status = "deleting";
        do
        {
            if(!children.hasMoreElements())
                break;
            XmlElement child = (XmlElement)children.nextElement();
            String name = child.getName();
            // An Err child throws at once: paths gathered from earlier children stay counted but
            // are never reported.
            if(name.equals("Err"))
            {
                String error = child.getText();
                throw new IOException(error);
            }
            if(name.equals("STATUS"))
            {
                // The text comes from a STATUS element nested inside this STATUS child; an empty
                // or missing value means the deletion is still running.
                status = XmlParser.getChildText(child, "STATUS");
                if("".equals(status) || status == null)
                    status = "deleting";
                if("finishedDeleting".equals(status))
                    finished = true;
                continue;
            }
            if(name.equals("DELETED_FILES"))
            {
                Enumeration paths = child.elements();
                while(paths.hasMoreElements()) 
                {
                    XmlElement pathElement = (XmlElement)paths.nextElement();
                    if("PATH".equals(pathElement.getName()))
                    {
                        String path = pathElement.getAttribute("N");
                        String num = pathElement.getAttribute("NUM");
                        String type = pathElement.getAttribute("T");
                        String inBackupJob = pathElement.getAttribute("IBJ");
                        String backupJob = pathElement.getAttribute("BBJ");
                        // A missing or empty NUM becomes -1, which sorts ahead of every numbered
                        // path.
                        long number = num == null || "".equals(num) ? -1L : Long.parseLong(num);
                        // Paths with an empty or missing name are dropped and not counted.
                        if(!"".equals(path) && path != null)
                        {
                            entries.add(new DeleteFileEntry(number, path, type, inBackupJob, backupJob, "", false));
                            deletedCount++;
                        }
                    }
                }
                continue;
            }
            if(name.equals("FAILED_FILES"))
            {
                Enumeration paths = child.elements();
                while(paths.hasMoreElements()) 
                {
                    XmlElement pathElement = (XmlElement)paths.nextElement();
                    if("PATH".equals(pathElement.getName()))
                    {
                        String path = pathElement.getAttribute("N");
                        String num = pathElement.getAttribute("NUM");
                        String type = pathElement.getAttribute("T");
                        String inBackupJob = pathElement.getAttribute("IBJ");
                        String backupJob = pathElement.getAttribute("BBJ");
                        String reason = pathElement.getAttribute("REASON");
                        long number = num == null || "".equals(num) ? -1L : Long.parseLong(num);
                        if(!"".equals(path) && path != null)
                        {
                            // Failed paths carry the server's REASON and are flagged, which sends
                            // them to onAlert below.
                            entries.add(new DeleteFileEntry(number, path, type, inBackupJob, backupJob, reason, true));
                            failedCount++;
                        }
                    }
                }
            }
        } while(true);
        // Sorted ascending by item number: numbers 5, -1, 2 are reported as -1, 2, 5.
        Collections.sort(entries, itemComparator);
        for(int i = 0; i < entries.size(); i++)
        {
            DeleteFileEntry entry = (DeleteFileEntry)entries.get(i);
            if(entry.isFlagged())
                progressListener.onAlert(entry);
            else
                progressListener.onMessage(entry);
        }

    }

    private void resetCounters()
    {
        deletedCount = 0L;
        failedCount = 0L;
    }

    public void stopDeletion()
        throws IOException
    {
        // finished is set and the gate signalled before the stop request, so the polling loop
        // wakes and exits even while sendStop waits on the server. If sendStop throws, the
        // user-stop message is not set.
        finished = true;
        if(timer != null)
            timer.signal();
        sendStop();
        statusMessage = obcRes.getMessage("RS_DELETE_STOP_BY_USER");
    }

    public String getStubURI()
    {
        return null;
    }

    private void reportStop(String message)
    {
        // Picks the level by comparing with the two localized texts: the error text logs an error,
        // the user-stop text a warning and anything else info. The message also goes to the
        // dispatcher as an attribute.
        String errorMessage = obcRes.getMessage("RS_DELETE_STOP_SUCCESS_WITH_ERROR");
        String userStopMessage = obcRes.getMessage("RS_DELETE_STOP_BY_USER");
        if(errorMessage.equals(message))
            statusReporter.logError(message);
        else
        if(userStopMessage.equals(message))
            statusReporter.logWarning(message);
        else
            statusReporter.logInfo(message);
        progressListener.onAttribute(message, "");
    }

    /**
     * These static accessors let DeleteEventListener reach the resources, dispatcher, debug flag,
     * log and status message, which are private to this class.
     */
    static ObcRes getRes()
    {
        return obcRes;
    }

    static EventDispatcher getListener(DeleteBackupFileTask deletebackupfiletask)
    {
        return deletebackupfiletask.progressListener;
    }

    static boolean isDebugEnabled()
    {
        return debugEnabled;
    }

    static DeleteLog getStatusReporter(DeleteBackupFileTask deletebackupfiletask)
    {
        return deletebackupfiletask.statusReporter;
    }

    /**
     * Returns the value just assigned; onAlert calls it to mark the run as ended with errors.
     */
    static String setStatusMessage(DeleteBackupFileTask deletebackupfiletask, String message)
    {
        return deletebackupfiletask.statusMessage = message;
    }

    private static final ObcRes obcRes = com.ixdaria.obc.core.BackupContext.getObcRes();
    private static final String debugProperty = System.getProperty("com.ixdaria.obc.core.action.DeleteFileCmd.debug");
    /**
     * Read once when the class loads; "true" in any letter case turns on the debug prefix in
     * DeleteEventListener.
     */
    private static final boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);
    private String login;
    private String password;
    private com.ixdaria.obc.core.BackupContext context2;
    private RestoreFileSet backupSet;
    private String sessionId;
    private boolean finished;
    private EventDispatcher progressListener;
    /**
     * Created only once a session opens, which is why stopDeletion checks it for null.
     */
    private com.ixdaria.afc.util.SignalGate timer;
    /**
     * Orders DeleteFileEntry items by item number for parseStatus.
     */
    private static Comparator itemComparator = new ItemNumberComparator();
    private long deletedCount;
    private long failedCount;
    private DecryptOptions matchFilter;
    private String backupSetId;
    private DeleteLog statusReporter;
    private EventListener eventListener;
    /**
     * Starts as the plain success text. stopDeletion and the listener's onAlert replace it, and
     * the outer catch in execute sets the error text.
     */
    private String statusMessage;
    private static final Comparator fileNameComparator = new FileNameComparator();

}
