/*
 * Uploads one newly added backup-set entry (file, directory or link) as a queued task. The
 * constructors build the request up front through createRequest, using the generator and its
 * getMH() value. checkAbort reports whether this task is covered by another task. run gathers the
 * entry's attributes and may flag a pending delta on the generator. It then sends either checksums
 * or the whole file, followed by any checksum database file, which is deleted afterwards however
 * the send ends.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEventListener;
import com.ixdaria.afc.event.ProgressEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.ToolBase;
import com.ixdaria.backup.BackupFile;
import com.ixdaria.backup.BackupFileLocal;
import com.ixdaria.backup.BackupOptions2;

import java.io.File;
import java.io.FileNotFoundException;

public class FileBackupTask extends BackupRequestTask
{

    /**
     * Short form: the event listener and MAPI message manager reach the superclass as null.
     */
    public FileBackupTask(FileRequestGenerator generator, BackupFileLocal backupSet, BackupOptions2 backupOption)
        throws FileBackupException
    {
        this(generator, backupSet, backupOption, null, null);
    }

    public FileBackupTask(FileRequestGenerator generator, BackupFileLocal backupSet, BackupOptions2 backupOption,
        BackupSetEventListener BSEListener, MAPIExMessageBackupManager mapiExMessageBkupMgr) throws FileBackupException
    {
        super(generator, backupSet, createRequest(generator, generator.getMH()), backupOption, BSEListener,
            mapiExMessageBkupMgr);
    }

    public boolean checkAbort(ToolBase task)
    {
        // True when the other task backs up a directory equal to or containing this path. The
        // separator tests reject names that only share a prefix: with path2 "/data/a", path1
        // "/data/a/b.txt" matches since charAt(7) is '/', but "/data/ab" does not; a path2 ending
        // in a separator matches on the prefix alone.
        if (task instanceof FileBackupTask)
        {
            FileBackupTask that = (FileBackupTask) task;
            String path1 = backupSet.getFullPath();
            String path2 = that.backupSet.getFullPath();
            if (that.backupSet.isDirectory() && path1.startsWith(path2)
                && (path1.length() == path2.length() || isSeparator(path2.charAt(path2.length() - 1))
                    || isSeparator(path1.charAt(path2.length()))))
            {
                return true;
            }
        }
        else if (task instanceof FileDeleteTask)
        {
            // A delete of the same path counts only when this entry was replaced or changed type.
            if (backupSet.isReplaced() || backupSet.isTypeChanged())
            {
                FileDeleteTask that = (FileDeleteTask) task;
                if (backupSet.getFullPath().equals(that.backupSet.getFullPath()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isSeparator(char c)
    {
        // Both '/' and the platform separator split components, so Windows paths may mix them.
        return c == '/' || c == File.separatorChar;
    }

    public void run()
    {
        if (stopped) return;
        String uname = backupSet.getFullPath();
        String path = backupSet.getPath();
        String localName = backupSet.getLocalFile().getAbsolutePath();
        String fingerprint = backupSet.getFingerprint();
        String token = backupSet.getToken();
        String hash = backupSet.getHash();
        String tag = backupSet.getTag();
        String tag1 = backupSet.getExtraTag();
        String tag2 = backupSet.getNodeTag();
        String metadata = backupSet.getMetadata();
        byte linkType = backupSet.getLinkType();
        String linkName = backupSet.getLinkName();
        String linkName64 = backupSet.getLinkName64();
        byte temp = backupSet.getLinkTargetType();
        File dbFile = backupSet.getChecksumFile();
        int IDX_FILE = TYPE_FILE;
        String s_new = res.getMessage("NEW");
        String type = "F";

        String reqName = generator.getDisplayName((BackupFile) backupSet);

        try
        {
            // The flag check, the createRequestAlt call and setDeltaPending run as one step under
            // lock. The flag is raised only when this task is scheduled and createRequestAlt
            // returns false.
            synchronized (lock)
            {
                if (scheduled && !generator.isDeltaPending() && !createRequestAlt(context, null))
                {
                    generator.setDeltaPending(true);
                }
            }

            prepare(context, eventListener);
            String et;
            // linkType 0 and 2 take the non-link branches; any other value is sent as a link. The
            // type letter ("F", "T" or "L") and IDX_FILE chosen here feed sendFile and the event
            // names.
            if (linkType == 0 || linkType == 2)
            {
                if (backupSet.isDirectory())
                {
                    et = res.getMessage("BS_GENERAL_MSG", s_new, res.getMessage("DIRECTORY"));
                    IDX_FILE = TYPE_DIRECTORY;

                    type = "T";
                }
                else if ("Microsoft Exchange Mail (MAPI)".equals(context.getType()))
                {
                    et = res.getMessage("BS_GENERAL_MSG", s_new, res.getMessage("MAIL"));

                    reqName = MAPINodes.getDisplayPath(reqName, backupSet.getNodeTag());
                }
                else
                {
                    et = res.getMessage("BS_GENERAL_MSG", s_new, res.getMessage("FILE"));
                }
            }
            else
            {
                et = res.getMessage("BS_GENERAL_MSG", s_new, res.getMessage("LINK"));
                IDX_FILE = TYPE_LINK;

                type = "L";
            }

            String et_enc = res.getMessage("BLACKET", et);
            ProgressEvent event = new ProgressEvent("new", et_enc, reqName, "", 0);
            long fileSize = backupSet.getFileSize();
            // Times arrive as decimal strings; a non-numeric one throws NumberFormatException,
            // which the final Throwable handler logs as this entry's failure.
            long createTime = Long.parseLong(backupSet.getCreateTime());
            long lastmodifiedTime = Long.parseLong(backupSet.getLastModified());

            String eventName = getEventName(IDX_FILE);

            try
            {
                // Block-level entries send only checksums of the local file, then record dbFile's
                // length via updateSize. Other entries send the full file with every attribute
                // gathered above.
                boolean blockLevel = backupSet.isBlockLevel();
                if (blockLevel)
                {
                    sendChecksum(
                        localName, fileSize, dbFile, "new",
                        reqName);
                    MacFileUpdateBackup.updateSize(backupSet, false, dbFile.length());
                }
                else
                {
                    sendFile(
                        localName, uname, eventName, dbFile != null, dbFile, type, fileSize, lastmodifiedTime,
                        fingerprint, token, hash, tag, tag1, tag2, "", path, metadata, createTime, linkType, linkName,
                        linkName64, temp, event, reqName, "new");
                }

                // The checksum database goes up as its own item, with a CHECKSUM-labelled progress
                // event and the file's current length and modification time.
                if (dbFile != null)
                {
                    // Send checksum db file
                    String s_new1 = res.getMessage("CHECKSUM");
                    String et_enc1 = res.getMessage("BLACKET", s_new1);
                    event = new ProgressEvent("new", et_enc1, reqName, "", 0);

                    String path1 = dbFile.getPath();

                    sendChecksumFile(path1, uname, dbFile.length(), dbFile.lastModified(), "", event, reqName, "new");

                }

                return;
            }
            finally
            {
                // Runs after success and after every exception, so dbFile is removed either way.
                if (dbFile != null)
                {
                    dbFile.delete();
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // The entry disappeared mid-run. For the "FILE" context this is logged only as
            // information; otherwise it is an error, using the event name one index past IDX_FILE
            // plus the stack trace.
            MacFileUpdateBackup.update(backupSet, false);
            String et;
            if ("FILE".equals(context.getType()))
            {
                et = res.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", uname);
                eventListener.fireLogInfoEvent(et);
                eventListener.fireLogServerInfoEvent(et);
                return;
            }
            String message = BackupFileException.stackTraceText(e);
            et = res.getMessage(getEventName(IDX_FILE + 1), uname, message);
            eventListener.fireLogErrorEvent(et);
            eventListener.fireLogServerErrorEvent(et);
            return;
        }
        catch (FileInterruptedException e)
        {
            // An interrupted transfer ends quietly, with no log and no update call.
            return;
        }
        catch (Throwable t)
        {
            // Any other failure marks the entry the same way but logs only to the local listener;
            // no server event is fired.
            MacFileUpdateBackup.update(backupSet, false);
            String message = BackupFileException.stackTraceText(t);
            String et = res.getMessage(getEventName(IDX_FILE + 1), uname, message);
            eventListener.fireLogErrorEvent(et);
        }
    }
}
