/*
 * Builds a directory list of a mail store for backup by walking the MAPI manager's folder tree.
 * browse creates a fresh root list, attaches the tree listener for the walk and calls listNodes.
 * listNodes logs and shows each node and skips nodes the backup set neither selects nor reports as
 * containing a selection. It adds mail items with their header data and recurses into folders. All
 * recursion runs on the browsing instance, so the aborted flag and the retry counter are shared by
 * the whole walk.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;

import java.io.IOException;
import java.util.Iterator;
import com.ixdaria.afc.microsoft.MAPINodes$MAPIMailNode;
import com.ixdaria.afc.microsoft.MAPINodes$MAPINode;

public class MAPIMailLocalTree extends DirectoryList {
    /**
     * Source of node listings and of session restarts.
     */
    private MAPIExMessageBackupManager manager;
    private static  int                  count = 0;

    // number of MAPI session restarts tried in a row
    private int                          retryCount = 0;

    public MAPIMailLocalTree(final SftIndexFile file, final MAPIExMessageBackupManager manager, final BackupSetEvent backupEvent) {
        this(file, "", manager, backupEvent);
    }

    public MAPIMailLocalTree(final SftIndexFile file, final String path, final MAPIExMessageBackupManager manager,
                             final BackupSetEvent backupEvent) {
        super(file, path, backupEvent);
        this.manager = manager;
    }

    public final MAPIMailLocalTree browse(final BackupSet bSet) {
        // Clears the abort flag, so a tree that was aborted can browse again.
        this.aborted = false;
        // The tree listener is attached only while walking, and the finally block removes it even
        // if listing throws.
        this.backupEvent.addListener(this.treeListener);
        try {
            // Results go into a new list named ROOT over the same directory, manager and event
            // source, not into this instance.
            final MAPIMailLocalTree tree = new MAPIMailLocalTree(this.getDirectory(), "ROOT", this.manager, this.backupEvent);
            this.listNodes("", tree, bSet, this.backupEvent);
            return tree;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            this.backupEvent.removeListener(this.treeListener);
        }
    }

    /**
     * Depth-first walk from path. A MAPI error restarts the session and retries the same path, up
     * to three restarts. On the next failure the counter is reset and the error propagates. The
     * counter is also reset once a restarted listing returns. Other exceptions are logged and end the listing at this
     * level.
     */
    private final void listNodes(final String path, final FileListNode parent, final BackupSet bSet, final BackupSetEvent event) {
        try {
            // An abort stops new levels here and new entries in addMailNode and addNode, but a
            // loop already running still logs its remaining nodes.
            if (this.aborted) {
                return;
            }
            Iterable<MAPINodes$MAPINode> list = null;
            try {
                list = (Iterable<MAPINodes$MAPINode>) this.manager.list(path);
                final Iterator<MAPINodes$MAPINode> iterator = list.iterator();
                while (iterator.hasNext()) {
                    final MAPINodes$MAPINode node = iterator.next();
                    final String nodePath = node.getPath();
                    final String nodeType = node.getType();
                    // Folder label built from the node path; for a mail item it is replaced by a
                    // label that includes the subject.
                    String displayPath = this.messages.getMessage("BS_LOCAL_BROWSING_DIR", MAPINodes.getDisplayPath(nodePath));
                    if (node instanceof MAPINodes$MAPIMailNode) {
                        final MAPINodes$MAPIMailNode mailNode = (MAPINodes$MAPIMailNode) node;
                        displayPath = this.messages.getMessage("BS_LOCAL_BROWSING_DIR", MAPINodes.getDisplayPath(nodePath, mailNode.getSubject(), false));
                    }
                    final String item = this.messages.getMessage("BS_START_READ_LOCAL_FILES");
                    final String key = this.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", item);
                    final KeyValueEntry kve = new KeyValueEntry();
                    kve.key = key;
                    kve.value = displayPath;
                    kve.index = -1;
                    // Every listed node is logged and shown in the main window status before the
                    // selection test, including nodes that are then skipped.
                    event.fireLogBackupEvent(kve);
                    event.fireShowMainWindowStatus(displayPath);
                    // A node is kept if it is selected itself or the set reports that it contains
                    // a selected path.
                    final boolean selected = bSet.isSelected(nodePath);
                    final boolean containsSelected = bSet.containsSelected(nodePath);
                    if (!selected && !containsSelected) {
                        continue;
                    }
                    // Non-folder nodes that are not mail nodes get no entry.
                    if (!node.isDir()) {
                        if (node instanceof MAPINodes$MAPIMailNode) {
                            final MAPINodes$MAPIMailNode mailNode = (MAPINodes$MAPIMailNode) node;
                            final long mailSize = 0L;
                            this.addMailNode(mailNode, mailNode.getSize(), parent);
                        }
                    } else {
                        // A folder with an empty path is skipped, because listing it would start
                        // again from the path browse begins with.
                        if ("".equals(nodePath)) {
                            continue;
                        }
                        // The folder's own entry is added to the parent, and its contents are
                        // listed into a new child list whose display name is the node type.
                        final FileListNode child = new MAPIMailLocalTree(this.getDirectory(), nodePath, this.manager, this.backupEvent);
                        child.setDisplayName(nodeType);
                        this.addNode(node, parent);
                        this.listNodes(nodePath, child, bSet, event);
                    }
                }
            } catch (MSExMessageExpt e) {
                if (this.retryCount >= 3) {
                    this.retryCount = 0;
                    final Exception e2 = new Exception(e.getMessage());
                    throw e2;
                }
                DebugLog.debug("MAPIMailTreeLocal", "Restart MAPI Session");
                this.manager.refreshSession();
                ++this.retryCount;
                // The retry lists the path again from its first node.
                this.listNodes(path, parent, bSet, event);
                this.retryCount = 0;
            } catch (Exception e) {
                e.printStackTrace();
                event.fireLogErrorEvent(e.getMessage());
            }
        } catch (Throwable thrown) {
            // Lets the checked exceptions above leave without a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds a backup entry from the mail node's header fields and adds it to the parent, using
     * the mailSize argument as the entry size.
     */
    private final void addMailNode(final MAPINodes$MAPIMailNode mailNode, final long mailSize, final FileListNode parent) throws IOException {
        if (this.aborted) {
            return;
        }
        final String path = mailNode.getPath();
        final String entryID = mailNode.getEntryID();
        final String from = mailNode.getFrom();
        final String to = mailNode.getTo();
        final String subject = mailNode.getSubject();
        final long recDate = mailNode.getRecDate();
        final long sendDate = mailNode.getSendDate();
        final boolean isDir = mailNode.isDir();
        final String nodeType = mailNode.getType();
        final String displayName = mailNode.getDisplayName();
        final long lastModified = mailNode.getLastModified();
        final DefaultBackupJob job = new DefaultBackupJob(path, isDir, entryID, from, to, subject, recDate, sendDate, mailSize, nodeType, displayName,
                                                          lastModified);
        parent.addFile(job);
    }

    public final void addNode(final MAPINodes$MAPINode node, final FileListNode parent) throws IOException {
        if (this.aborted) {
            return;
        }
        final String path = node.getPath();
        final String entryID = node.getEntryID();
        final boolean isDir = node.isDir();
        final String nodeType = node.getType();
        final String displayName = node.getDisplayName();
        // Folders and other nodes get an empty sender, recipient and subject, and zero dates, size
        // and modification time.
        final DefaultBackupJob file = new DefaultBackupJob(path, isDir, entryID, "", "", "", 0L, 0L, 0L, nodeType, displayName, 0L);
        parent.addFile(file);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
