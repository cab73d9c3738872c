/*
 * Progress dialog for a backup to the local hard disk. Each of the three static entry points
 * builds the dialog with a Dialog owner, a Frame owner or no owner, starts its thread and runs the
 * backup through ActionHandler, then shows the dialog. The order matters, because the result and
 * backup set that showLogDialog later needs are stored before the dialog becomes visible. On
 * failure runBackup finishes the backup and shows the error message. The entry point then calls
 * handleButtonAction and rethrows, so the caller still gets the exception.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.microsoft.SystemStateExpt;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.IOException;
import java.sql.SQLException;

public class LocalDiskBackupDialog
    extends BackupProgressDialog
{
    protected LocalDiskBackupDialog()
    {
        super();
        init();
    }

    /**
     * @param parent
     */
    protected LocalDiskBackupDialog(Frame parent)
    {
        super(parent);
        init();
    }

    /**
     * @param parent
     */
    protected LocalDiskBackupDialog(Dialog parent)
    {
        super(parent);
        init();
    }

    private final void init()
    {
        // A failure while setting the title or label is only printed, so construction still
        // completes and the dialog can be used.
        try
        {
            jbInit();
            setupProgressPanel();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private final void jbInit()
    {
        setTitle(Messages.UI.getMessage("BACKUP_TO_LOCAL_HARD_DISK"));
    }

    private final void setupProgressPanel()
    {
        // The label reads as the localized SPOOLED text followed by " :". For example, "Spooled"
        // becomes "Spooled :".
        spooledLabel.setText(new StringBuffer().append(Messages.UI.getMessage("SPOOLED")).append(" :").toString());
    }

    protected final void showLogDialog(String reportPath)
    {
        // Before a backup has run, backupSet is null and no log dialog is shown.
        if (backupSet == null)
        {
            return;
        }

        MessageDialog2 messageDialog = new MessageDialog2(this, backupSet.getSessionId(), backupResult, reportPath);
        // For a local-disk backup the log dialog shows no delete button or extra button.
        messageDialog.setDeleteButtonVisible(false);
        messageDialog.setExtraButtonVisible(false);
        messageDialog.setVisible(true);
    }

    protected final void releaseResources()
    {
    }

    /**
     * run the backup in this GUI
     *
     */
    private final void runBackup(BackupSet bSet,
                                 String installPath,
                                 String logPath)
        throws LotusExpt, MSExMessageExpt, MSExchangeExpt, SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary, SystemStateExpt.SystemStateNotAvailable, ShadowProtectException, Win2008OnlyException, IOException, SQLException
    {
        // A null set leaves backupSet and backupResult unchanged. The entry points then go on to
        // show the dialog with no backup run.
        if (bSet == null)
        {
            return;
        }

        // backupSet is stored before the run so that showLogDialog can find the session id even if
        // the backup throws.
        backupSet = bSet;
        BackupSetEvent bsEvent = createEventListener();

        try
        {
            backupResult = ActionHandler.runBackup(bSet, bsEvent, installPath, logPath);
        }
        catch (Throwable t)
        {
            // The backup is finished and the message shown before rethrowing, so the user sees the
            // error even though the caller also receives it.
            finishBackup();
            ActionHandler.showInfoDialog(this, t.getMessage());
            throw t;
        }
    }

    /**
     * @param owner
     * @param bSet
     */
    public final static void runBackupInDialog(Dialog owner,
                                               BackupSet bSet,
                                               String installPath,
                                               String logPath)
        throws LotusExpt, MSExMessageExpt, MSExchangeExpt, SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary, SystemStateExpt.SystemStateNotAvailable, ShadowProtectException, Win2008OnlyException, IOException, SQLException
    {
        LocalDiskBackupDialog dlg = new LocalDiskBackupDialog(owner);
        // The dialog's thread is started before the backup runs, so the backup is already running
        // when the dialog becomes visible afterwards.
        dlg.startThread();

        try
        {
            dlg.runBackup(bSet, installPath, logPath);
            // The dialog is shown only after ActionHandler.runBackup has returned without
            // throwing.
            dlg.setVisible(true);
        }
        catch (Throwable t)
        {
            // On any failure the dialog runs its button action before the exception goes to the
            // caller.
            dlg.handleButtonAction();
            throw t;
        }
    }

    /**
     * @param owner
     * @param bSet
     */
    public final static void runBackupInFrame(Frame owner,
                                              BackupSet bSet,
                                              String installPath,
                                              String logPath)
        throws LotusExpt, MSExMessageExpt, MSExchangeExpt, SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary, SystemStateExpt.SystemStateNotAvailable, ShadowProtectException, Win2008OnlyException, IOException, SQLException
    {
        LocalDiskBackupDialog dlg = new LocalDiskBackupDialog(owner);
        dlg.startThread();

        try
        {
            dlg.runBackup(bSet, installPath, logPath);
            dlg.setVisible(true);
        }
        catch (Throwable t)
        {
            dlg.handleButtonAction();
            throw t;
        }
    }

    /**
     * @param bSet
     */
    public final static void runBackupStandalone(BackupSet bSet,
                                                 String installPath,
                                                 String logPath)
        throws LotusExpt, MSExMessageExpt, MSExchangeExpt, SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary, SystemStateExpt.SystemStateNotAvailable, ShadowProtectException, Win2008OnlyException, IOException, SQLException
    {
        LocalDiskBackupDialog dlg = new LocalDiskBackupDialog();
        dlg.startThread();

        try
        {
            dlg.runBackup(bSet, installPath, logPath);
            dlg.setVisible(true);
        }
        catch (Throwable t)
        {
            dlg.handleButtonAction();
            throw t;
        }
    }
}
