/*
 * Backs up a MySQL database by building a collector from the backup set's database URL, user and
 * password, with a temp folder under the set's ID. prepareData runs the collection for
 * rollForwardTime, and the handler and upload worker factories supply the server and local-copy
 * sides. The start and end of each backup are logged to the server with the set's ID and
 * encryption key.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ClientSession;
import com.ixdaria.obc.core.bset.rpc.EndBackup;
import com.ixdaria.obc.core.bset.rpc.MySQLLogStartBackup;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import lombok.SneakyThrows;

public class MySqlBackupTask extends AbstractBackupTask
{
    private MySqlCollector mySqlCollector;

    public MySqlBackupTask(ClientSession session, String version, String backupTime, String encKey, BackupSetEvent listener, String temp) throws IOException
    {
        this(session, version, backupTime, encKey, listener, temp, false);
    }

    public MySqlBackupTask(ClientSession session, String version, String backupTime, String encKey, BackupSetEvent listener, String temp, boolean bDoExTest) throws IOException
    {
        super(session, version, backupTime, encKey, listener, temp);

        File sqlTempFolder = new File(this.backupSet.getTempDir(), this.backupSet.getID());
        String dbUrl = this.backupSet.getDatabaseUrl();
        String username = this.backupSet.getDatabaseUser();
        String password = this.backupSet.getDatabasePassword();

        // The collector gets the rollForwardTime field as it stands once the parent constructor
        // has run.
        this.mySqlCollector = new MySqlCollector(dbUrl, username, password, sqlTempFolder.getAbsolutePath(), rollForwardTime, this.backupSet, listener);
    }

    protected void prepareData()
    {
        // Dumps the database data for the rollForwardTime stored on this task into the temp folder
        // given to the collector.
        this.mySqlCollector.collect(this.rollForwardTime);
    }

    protected void createUploadWorker()
    {
        this.backupTask = new MySqlUploadWorker(this.listener, this.backupSet, this.version, this.timer, this.encryption, this.session, this.tracker);
    }

    protected void createBackupHandler(boolean isTest)
    {
        // Casts backupTask to MySqlUploadWorker, so createUploadWorker must have run first.
        this.primaryTask = new MySqlBackupHandler(this.session, this.backupSet, this.primaryState, this.listener, this.options, (MySqlUploadWorker) this.backupTask);
    }

    protected void createLocalCopyHandler(boolean isTest)
    {
        this.secondaryTask = new MySqlLocalCopyHandler(this.session, this.backupSet, this.secondaryState, this.listener, this.options, isTest, this.writerOptions, this.localCopier);
    }

    protected void logStartBackup()
    {
        if(this.cancelled) return;

        try
        {
            ServerAccount au = this.session.getServerAccount();
            String username = au.getUserName();
            String password = au.getPassword();

            InputStream in = new MySQLLogStartBackup(username, password, this.backupSet.getID(), this.version, getBackupJobId(), this.encryption.getKey(), this.session).send();
            try
            {
                BufferedReader reply = new BufferedReader(new InputStreamReader(in));
                try
                {
                    String line = reply.readLine();
                    // Only an exact OK line counts as success; null from an empty reply or any
                    // other text is thrown as an error.
                    if(!"<Reply><OK/></Reply>".equals(line))
                    {
                        throw new Exception(line);
                    }
                }
                finally
                {
                    reply.close();
                }
            }
            finally
            {
                in.close();
            }
        }
        catch(Exception e)
        {
            // Any failure is raised as an interrupted-by-system event, not thrown to the caller.
            String msg = this.messages.getMessage("BS_LOG_START_ERROR", e.getMessage());
            this.listener.fireInterruptedBySystemEvent(msg);
        }
    }

    protected void logEndBackup()
    {
        UserProfile au = this.session.getUserProfile();
        String userName = au.getUserName();
        String password = au.getPassword();
        String setId = this.backupSet.getID();

        try
        {
            new EndBackup.MySQL(userName, password, setId, this.version, this.encryption.getKey(), this.localEndMessage, this.session).log(this.listener);

            // The last backup time is stored and the job marked finished only when the end record
            // was logged, but the local end event fires either way.
            this.backupSet.setLastBackupTime(System.currentTimeMillis());
            this.markFinished(this.session);
        }
        catch(Exception e)
        {
            this.listener.fireLogErrorEvent(e.getMessage());
        }
        this.listener.fireLogEndLocalEvent(this.localEndMessage);
    }

    /**
     * SneakyThrows lets the checked Exception be thrown without a throws clause.
     */
    @SneakyThrows
    protected void checkModuleEnabled()
    {
        if(!this.isModuleEnabled())
        {
            throw new Exception(this.messages.getMessage("BS_MYSQL_MODULE_NOT_ENABLED"));
        }
    }
    
    protected boolean isModuleEnabled()
    {
        // The profile is checked only when the session is logged in.
        return this.session.isLoggedIn() && this.session.getUserProfile().isMySqlEnabled();
    }
}
