/*
 * Runs a system-state upload backup in one of two modes, fixed at construction by three AppConfig
 * flags. If any flag is set, a WindowsSystemBackupSet is built over the same arguments, and most
 * hooks forward to it. These include preparation, local copy, scheduling name, start check, skip
 * handling, temp cleanup and task setup. Otherwise a start time is parsed from fn, a
 * SystemStateChecker is built over the set's spool folder, and the hooks fall back to the
 * superclass. The start request, end command and the processor, monitor and reporter factories are
 * shared by both modes.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.SystemStateExpt;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class SystemStateBackupJob extends UploadBackupTask
{
    /**
     * Non-null only when one of the AppConfig system backup flags was set at construction, and
     * every forwarding hook tests this field.
     */
    WindowsSystemBackupSet delegate = null;

    /**
     * Assigned only in the mode without a delegate.
     */
    private SystemStateChecker systemStateHelper = null;
    private long startTimeMillis;

    public SystemStateBackupJob(AppContext cx, String userName, String fn, String password,
                                BackupSetEvent listener, String rollback)
      throws SystemStateExpt.SystemStateNotAvailable, IOException
    {
        this(cx, userName, fn, password, listener, rollback, false);
    }

    public SystemStateBackupJob(AppContext cx, String userName, String fn, String password,
                                BackupSetEvent listener, String rollback, boolean forRemote)
      throws SystemStateExpt.SystemStateNotAvailable, IOException
    {
        super(cx, userName, fn, password, listener, rollback);

        if (AppConfig.systemBackupPrimary || AppConfig.systemBackupSecondary || AppConfig.systemBackupTertiary)
        {
            try
            {
                // spoolDir is assigned before the delegate is built.
                spoolDir = backupSet.getSpoolDirectory();
                delegate =
                    new WindowsSystemBackupSet(cx, userName, fn, password, listener, rollback);
                // These copy the reporter and monitor values present at construction. runLocalCopy
                // assigns them again before delegating.
                delegate.reporter = reporter;
                delegate.monitor = monitor;
            }
            catch (Exception e)
            {
                // Any failure while building the delegate surfaces as an IOException carrying only
                // the original message.
                throw new IOException(e.getMessage());
            }
        }
        else
        {
            Date date = DateFormatter.parse(fn, "yyyy-MM-dd-HH-mm-ss");
            // Falls back to the construction time when fn does not parse with this pattern.
            startTimeMillis = date == null ? System.currentTimeMillis() : date.getTime();

            File spoolDir2 = new File(backupSet.getSpoolDirectory(), backupSet.getId());
            systemStateHelper = new SystemStateChecker(cx, spoolDir2.getAbsolutePath(), startTimeMillis);
        }
    }

    protected void beforeBackup()
    {
        if (delegate != null)
        {
            delegate.beforeBackup();
        }
        else
        {
            if (systemStateHelper != null)
            {
                // With a delegate, preparation goes to it instead, and the checker is not
                // consulted.
                systemStateHelper.deleteSystemStateFile(0L);
            }
        }
    }

    protected void createFileTask()
    {
        processor = new FileBackupSetBase(event, backupSet, destination, pool, digestHolder,
                context, tempPath);
    }

    protected void createDeltaTask(boolean forRemote)
      throws IOException, ParserConfigurationException, SAXException
    {
        // Assumes createFileTask has already stored a FileBackupSetBase in processor, or the cast
        // fails.
        monitor = new FileBackupSetTypeA(context, backupSet, monitorEnabled, event,
                (FileBackupSetBase)processor);
    }

    protected void sendStartCommand()
    {
        if (cancelled)
            return;
        try
        {
            BackupSetConnection connection = context.getConnection();
            String host = connection.getHost();
            String account = connection.getAccount();
            SystemStateStartRequest startRequest = new SystemStateStartRequest(host, account,
              backupSet.getId(), destination, getUploadMode(), digestHolder.getDigest(), context);
            InputStream inputStream = startRequest.getResponseStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String response;
            try
            {
                // Only the first reply line matters, and the reader is closed even when reading
                // fails.
                response = br.readLine();
            }
            finally
            {
                br.close();
            }
            // Anything except this exact reply is rethrown, null included. The catch turns it into
            // an interrupted-by-system event and does not propagate it.
            if (!"<Reply><OK/></Reply>".equals(response))
            {
                throw new Exception(response);
            }
        }
        catch (Exception e)
        {
            String msg = resource.getMessage("BS_LOG_START_ERROR", e.getMessage());
            event.fireInterruptedBySystemEvent(msg);
        }
    }

    protected void completeBackupSet()
    {
        // Shared by both modes, since there is no delegate check here.
        BackupSetOptions options = context.getOptions();
        String userName = options.getUserName();
        String password = options.getPassword();
        String bset = backupSet.getId();

        try
        {
            SystemStateEndBackupCommand endCommand =
                    new SystemStateEndBackupCommand(userName, password, bset, destination, digestHolder.getDigest(),
                      stopMessageKey, context);
            endCommand.execute(event);

            // Skipped when the end command throws; the error is logged, and the end-local event
            // below still fires.
            backupSet.setLastBackupTime(System.currentTimeMillis());
            prepareOutputFile(context);
        }
        catch (Exception e)
        {
            event.fireLogErrorEvent(e.getMessage());
        }

        event.fireLogEndLocalEvent(stopMessageKey);

    }

    protected void createLocalCopyTask(boolean forRemote)
            throws IOException, ParserConfigurationException, SAXException
    {
        reporter = new FileBackupSetTypeB(context, backupSet, localScan,
            event, forRemote, offsite, schedule);
    }

    protected void prepareShadowCopy()
      throws MSExMessageExpt, MSVMExpt, ObcCmdException, RestoreListException,
        ShadowProtectNotInstalledException, IOException
    {
        if (delegate != null)
        {
            delegate.prepareShadowCopy();
        }
        else
        {
            super.prepareShadowCopy();
        }
    }

    protected void runLocalCopy(BackupSource scanner, ArrayList restoreList,
                                BackupSetChangeFile inspect)
      throws IOException
    {
        if (delegate != null)
        {
            // The delegate's monitor is replaced by the change file passed in. Its reporter is
            // refreshed from this job's current reporter before its local copy runs.
            delegate.monitor = inspect;
            delegate.reporter = reporter;
            delegate.runLocalCopy(scanner, restoreList, inspect);
        }
        else
        {
            super.runLocalCopy(scanner, restoreList, inspect);
        }
    }

    protected String getSchedulerName()
    {
        if (delegate != null)
        {
            return delegate.getSchedulerName();
        }
        else
        {
            return super.getSchedulerName();
        }
    }

    protected boolean canStart(BackupSetVersion social)
    {
        if (delegate != null)
        {
            // Whether the run may start is decided entirely by the delegate when one exists.
            return delegate.canStart(social);
        }
        else
        {
            return super.canStart(social);
        }
    }

    protected void skipRunningBackup(String reason) 
    {
        if (delegate != null)
        {
        	delegate.skipRunningBackup(reason);
        }
        else
        {
            super.skipRunningBackup(reason);
        }
    }

    @Override
    protected void cleanupTempDirectory()
    {
        if (delegate != null)
        {
            delegate.cleanupTempDirectory();
        }
        else
        {
            super.cleanupTempDirectory();
        }
    }

    @Override
    protected BackupSource initTasks() throws IOException, SQLException {
        if (delegate != null)
        {
            // With a delegate, the file source comes from it; otherwise the superclass builds it.
            return delegate.initTasks();
        }
        else
        {
            return super.initTasks();
        }

    }
}
