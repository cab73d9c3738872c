/*
 * Configures a file request generator for Lotus backups. It gives 512-byte blocks to database
 * extensions, resolves its task classes by name on first use, and registers a listener that stops
 * the session when the backup is stopped or cancelled. The constructor copies settings, client
 * identity and options into fields after the superclass has been built.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupEventListener;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.FileRequestGenerator;

public class LotusBackupSet extends FileRequestGenerator
{
    /**
     * The listener keeps a reference back to this instance, so it reaches the session field below.
     */
    private BackupEventListener listener = new LotusBackupSetListener(this);

    private BackupSet settings;

    private String clientName;
    private String clientId;
    private String sourceName;
    private String backupPath;
    private long timeStamp;

    /**
     * This field has package access so that LotusBackupSetListener can call stop on it directly.
     */
    BackupOptions session;
    private BackupOptions2 options;

    private BackupSetChangeFile fileBackup;
    private BackupSetEvent backupSetEvent2;

    public LotusBackupSet(BackupSetEvent backupSetEvent, BackupSet backupSettings, String oldPath, BackupOptions ctrl, BackupOptions2 jobOptions, AppContext appContext, String sessionId)
    {
        super(backupSetEvent, backupSettings, oldPath, ctrl, jobOptions, appContext, sessionId);

        this.settings = backupSettings;

        this.fileBackup = fileBackup;

        this.timeStamp = settings.getChunkSize();

        this.backupSetEvent2 = backupSetEvent;

        this.session = ctrl;

        this.clientName = appContext.getClientInfo().getName();

        this.clientId = appContext.getClientInfo().getId();

        this.sourceName = backupSettings.getSessionId();

        this.backupPath = oldPath;

        this.options = jobOptions;
    }

    /**
     * The first call loads the class and stores it in a static field shared by every instance.
     * Later calls return the stored Class without another lookup.
     */
    public Class getLogTaskClass()
    {
        return logTaskClass == null ? logTaskClass = loadClass("com.ixdaria.obc.mJ") : logTaskClass;
    }

    public Class getFileTaskClass()
    {
        return fileTaskClass == null ? fileTaskClass = loadClass("com.ixdaria.obc.nf") : fileTaskClass;
    }

    public Class getDbTaskClass()
    {
        return dbTaskClass == null ? dbTaskClass = loadClass("com.ixdaria.obc.ll") : dbTaskClass;
    }

    public Class getBackupTaskClass()
    {
        return backupTaskClass == null ? backupTaskClass = loadClass("com.ixdaria.obc.kX") : backupTaskClass;
    }

    public Class getRestoreTaskClass()
    {
        return restoreTaskClass == null ? restoreTaskClass = loadClass("com.ixdaria.obc.mv") : restoreTaskClass;
    }

    /**
     * "box", "nsf" and "ntf" get 512, matched without regard to case. Every other extension gets
     * -1.
     */
    protected int getBlockSize(String fullFilePath) 
    {
        if(DominoBackupManager.isDatabaseExtension(getFileExtension(fullFilePath)))
           return 512;
        else
            return -1;
    }

    /**
     * A missing class surfaces as an unchecked NoClassDefFoundError, with the original
     * ClassNotFoundException as its cause, so the getters declare no checked exceptions.
     */
    static Class loadClass(String s)
    {
        Class c = null;
        try
        {
            c = Class.forName(s);
        }
        catch(ClassNotFoundException e)
        {
            throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(e);
        }
        return c;
    }

    /**
     * These stay null until their getter runs for the first time.
     */
    static Class logTaskClass;
    static Class fileTaskClass;
    static Class dbTaskClass;
    static Class backupTaskClass;
    static Class restoreTaskClass;
}
