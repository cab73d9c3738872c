/*
 * Lists MAPI mailbox nodes from a MAPIExMessageBackupManager in place of disk files. Only nodes
 * that the backup set selects or includes are stored, each as a BackupFileLocal keyed "Current".
 * The root is the manager's listing of the empty path, and deeper listings pass on the path given
 * by createHandle. Mail nodes fill the sender, recipient, subject, date and size fields; other
 * nodes keep empty strings and zeros.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes$MAPIMailNode;
import com.ixdaria.afc.microsoft.MAPINodes$MAPIMessageNode;
import com.ixdaria.afc.microsoft.MAPINodes$MAPINode;
import com.ixdaria.obc.core.ObcRes;

import java.io.IOException;
import java.util.Iterator;

public class MapiMessageLister extends DirectoryBackupLister
{
    MAPIExMessageBackupManager backupManager;

    public MapiMessageLister(ObcRes resources, BackupSet backupSet , BackupSetEvent event, long limit, boolean fullMode,
        MAPIExMessageBackupManager backupManager) throws IOException
    {
        super(resources, backupSet, event, limit, fullMode);
        this.backupManager = backupManager;
    }

    protected void loadRoot(SelectionEvaluator evaluator, TempStore list)
    {
        // The root listing is whatever the manager returns for the empty path.
        loadLocalFiles(evaluator, "", "", list);
    }

    protected void loadLocalFiles(SelectionEvaluator evaluator, String pathToList, String currentShadowPath, TempStore list)
    {
        // The manager lists currentShadowPath, which createHandle fills from the target's display
        // name.
        Iterator iterator = backupManager.list(currentShadowPath).iterator();
        while (iterator.hasNext()) {
            // Flushes on every 4096th visit; the counter advances before the stop check.
            if (((++visitCount) & 0xFFF) == 0) {
                list.flush();
            }

            // After reset, the loop returns before taking the next node.
            if (stopped) {
                return;
            }

            MAPINodes$MAPINode mapiNode = (MAPINodes$MAPINode) iterator.next();
            String path = mapiNode.getPath();
            boolean selected = this.backupSet.isSelectedPath(path);
            boolean pathValid = this.backupSet.isIncludedPath(path);
            // A node is skipped only when it is neither selected nor an included path.
            if (!selected && !pathValid) {
                continue;
            }
            BackupFileLocal target_bf = toBackupFile(mapiNode);
            list.add(new BackupFileKey("Current", target_bf), target_bf);
        }
    }

    private BackupFileLocal toBackupFile(MAPINodes$MAPINode mapiNode) {
        String path = mapiNode.getPath();
        String msgID = mapiNode.getEntryID();
        boolean isFolder = mapiNode.isDir();
        String type = mapiNode.getType();
        String unencodeName =mapiNode.getDisplayName();

        String msgFrom = "";
        String msgTo = "";
        String msgSubject = "";
        long msgRecDate = 0;
        long msgSendDate = 0;
        long lastModTime = 0;
        long length = 0;
        // Only mail nodes supply message fields, dates and size; all other nodes keep zero times
        // and sizes and empty message fields.
        if (mapiNode instanceof MAPINodes$MAPIMailNode) {
            msgFrom = ((MAPINodes$MAPIMailNode) mapiNode).getFrom();
            msgTo = ((MAPINodes$MAPIMailNode) mapiNode).getTo();
            msgSubject =((MAPINodes$MAPIMailNode) mapiNode).getSubject();
            msgRecDate = ((MAPINodes$MAPIMailNode) mapiNode).getRecDate();
            msgSendDate = ((MAPINodes$MAPIMailNode) mapiNode).getSendDate();
            lastModTime = ((MAPINodes$MAPIMailNode) mapiNode).getLastModified();
            length = ((MAPINodes$MAPIMailNode) mapiNode).getSize();
        } else if (mapiNode instanceof MAPINodes$MAPIMessageNode) {
            // For message nodes, the type is read again through the subclass getter.
            type = ((MAPINodes$MAPIMessageNode)mapiNode).getType();
        }

        BackupFileLocal target_bf = new BackupFileLocal(isFolder ? "T" : "F", "", path,
                                                        Long.toString(lastModTime), -1,
                                                        "", false, "", length, length, "",
                                                        -1, -1, "", msgID, msgFrom, msgTo, msgSubject,
                                                        Long.toString(msgRecDate), Long.toString(msgSendDate), "", type,
                                                        Long.toString(length), "", unencodeName);
        // Folders get source type and link flag 0, and all other nodes get 2.
        target_bf.setSourceType(isFolder ? (byte)0 : (byte)2);
        target_bf.setLinkTarget(""); //these 2 path refer to Symlink properties which are not applicable to these MAPI object
        target_bf.setResolvedLinkTarget("");
        target_bf.setLinkFlag(isFolder ? (byte)0 : (byte)2);
        return target_bf;
    }

    public String getItemPath(BackupFileLocal target) {
        // The item path is the node path, while getItemName and createHandle use the display name.
        return target.getPath();
    }

    public String getItemName(BackupFileLocal target) {
        return target.getDisplayName();
    }
}
