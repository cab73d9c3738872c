/*
 * Runs a backup whose source is a VMware server. It waits for a per-host run slot, starts the
 * remote and local writer threads, and makes a first pass over the whole selection tree. It then
 * backs up each virtual machine on its own, within a per-destination VM quota. Each VM is spooled
 * in a timed retry loop, may be snapshotted, and is written to the remote destination before the
 * local one. Index entries that match no selection node are held in remoteSkipped/localSkipped and
 * later attached to nodes by path. As the engine's listener, the worker turns engine events into
 * log lines, an abort of the task, or the accessFailed flag that passes and waits read.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.obc.core.bset.file.BsetFile;
import com.ixdaria.obc.core.bset.file.BsetFileIndex;
import com.ixdaria.obc.core.bset.rpc.RpcDispatcher;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

class VmBackupWorker implements ConfigSerializable, VmBackupListener
{
    /**
     * Set only in runBackup. It is null before that call, so sortVm, skipVddkVms, acquireVddkVm,
     * the snapshot helpers and createJob must run after it.
     */
    private VmwareSourceBase engine;
    /**
     * Cast from the task's writers in runBackup. Each stays null when its destination is not in
     * use, and every caller checks for that except the progress routing, which swallows the
     * resulting exception.
     */
    private LocalVmWriter localWriter;
    private RemoteVmWriter remoteWriter;
    /**
     * backupEntry parks here the index entries that carry a non-empty target canonical path.
     * takeSpoolEntry removes them one at a time by path, and flushSpool drains them in bulk.
     */
    private ArrayList remoteSkipped;
    private ArrayList localSkipped;
    /**
     * Set only by handleVmEvent on an "accessFail" event. runBackupPass, spoolVmTree and per-VM
     * backupVmPair calls clear it before they start, then read it to judge the result. waitForFile
     * reads it to abort the file in progress.
     */
    private boolean accessFailed;
    /**
     * Records whether the latest backupVm call was a local-copy transfer, so updateProgress sends
     * engine progress to the matching writer.
     */
    private boolean localCopyMode;
    private final BackupTask task;

    /**
     * Only the task is bound here. The engine and the writers come from the task later, in
     * runBackup.
     */
    public VmBackupWorker(
            BackupTask backupTask)
    {
        task = backupTask;
        engine = null;
        remoteSkipped = new ArrayList();
        localSkipped = new ArrayList();
        accessFailed = false;
        localCopyMode = false;
    }

    /**
     * Waits for the remote writer first and then the local one. The local index is flushed before
     * the local wait, and the remote index is never flushed here.
     */
    protected void waitForWriters(boolean waitForAll)
    {
        if (remoteWriter != null)
        {
            waitForFile(remoteWriter, waitForAll);
        }
        if (localWriter != null)
        {
            task.localIndex.flush();
            waitForFile(localWriter, waitForAll);
        }
    }

    /**
     * Always sleeps 2 s and then polls once per second until the writer is idle or the task is
     * aborted. The poll is a do-while, so even a writer that is already idle costs 2000 + 1000 =
     * 3000 ms. When waitForAll is set and an access failure has been reported, abortCurrent is
     * called again on every poll, not once.
     */
    protected void waitForFile(BsetFile bsetFile, boolean waitForAll)
    {
        if (bsetFile != null)
        {
            // An interrupt is swallowed and does not end the wait.
            try { Thread.sleep(2000L); } catch (InterruptedException ignored) {}
            do
            {
                if (waitForAll && accessFailed) bsetFile.abortCurrent();
                try { Thread.sleep(1000L); } catch (InterruptedException ignored) {}
            } while (!task.aborted && !bsetFile.isIdle());
        }
    }

    /**
     * Does nothing once the task is aborted or when the index is null. isLocal and localCopy are
     * passed apart: the remote pass uses false/false, and the local pass uses !task.localOnly and
     * true.
     */
    protected void backupVm(
            BackupJobBase job, BsetFileIndex index, boolean isLocal,
            SelectionTree tree, boolean localCopy) throws IOException
    {
        if (task.aborted) return;
        if (index != null)
        {
            VmFileTransfer transfer = new VmFileTransfer(index, job, task.eventManager, isLocal, tree, localCopy);
            // Set before the transfer runs, so progress callbacks raised during it reach the
            // writer for this destination.
            localCopyMode = localCopy;
            transfer.run(task.backupSet, task.backupSet.getBackupSource());
        }
    }

    /**
     * Writes one tree to the remote destination and then to the local one. A non-null vm marks a
     * per-VM call: it clears accessFailed and makes the waits abort the current file on access
     * failure. The whole-tree call from runBackup passes null, so its waits never abort a file.
     */
    protected void backupVmPair(
            EntryFactory factory, BsetFileIndex localIndex, BsetFileIndex remoteIndex,
            SelectionTree tree, Object vm) throws IOException
    {
        boolean skipLocal = false;
        boolean withWait = false;
        if (vm != null)
        {
            accessFailed = false;
            withWait = true;
        }
        if (remoteIndex != null)
        {
            if (remoteWriter != null)
            {
                remoteWriter.setVm(vm);
                remoteWriter.beginPass();
            }
            backupVm(factory, remoteIndex, false, tree, false);
            waitForWriters(withWait);
            // If the remote writer asks for a retry after its pass, the local pass below is not
            // run this time. The local writer is only told through skipPass.
            if (remoteWriter != null && remoteWriter.needsRetry()) skipLocal = true;
        }
        if (localIndex != null)
        {
            if (skipLocal)
            {
                if (localWriter != null) localWriter.skipPass();
            }
            else
            {
                if (localWriter != null)
                {
                    localWriter.setVm(vm);
                    localWriter.beginPass();
                }
                backupVm(factory, localIndex, !task.localOnly, tree, true);
                waitForWriters(withWait);
            }
        }
    }

    /**
     * Trees whose node still has a pending VM are passed over. Any exception from the quota, spool
     * or snapshot path is logged with the VM title and reason and is not rethrown. The per-VM
     * loops in runBackup therefore go on to the next VM.
     */
    protected void backupVmSafely(EntryFactory factory, SelectionTree tree)
    {
        if (!tree.getNode().hasPendingVm())
        {
            try
            {
                backupVmQuota(factory, task.localIndex, task.remoteIndex, tree);
            }
            catch (Exception ee)
            {
                logError(task.messages.getMessage("VMWARE_VM_BACKUP_ERROR") + " " + task.messages.getMessage("VIRTUAL_MACHINE") + " = \"" + factory.getTitle(tree) + "\""
                        + " " + task.messages.getMessage("REASON") + " = \"" + ee.getMessage() + "\"");
            }
        }
    }

    /**
     * Puts each VM child tree into plainTrees or vddkTrees. Outside per-VM mode, the engine's VDDK
     * setting alone decides. In per-VM mode the parent node holds either a PlainBackupItem
     * wrapping a VirtualMachine2 or a bare VirtualMachine2. Only the wrapped form can start as a
     * VDDK candidate. The type of the existing remote and local entries then overrides that start
     * for each destination.
     */
    protected void sortVm(SelectionTree tree, ArrayList plainTrees, ArrayList vddkTrees)
    {
        if (!engine.isPerVmMode())
        {
            if (engine.isVddkEnabled()) vddkTrees.add(tree);
            else plainTrees.add(tree);
        }
        else
        {
            FileSelectionNode vmNode = tree.getNode();
            BackupFileEntry vddkEntry1 = vmNode.getEntry(false);
            BackupFileEntry vddkEntry2 = vmNode.getEntry(true);
            FileSelectionNode listNode = tree.getParent().getNode();
            PlainBackupItem plainVm = null;
            VirtualMachine2 vvm = null;
            if (listNode.isPlainItem())
            {
                plainVm = (PlainBackupItem) listNode.getItem();
                vvm = plainVm.getVirtualMachine();
            }
            else
            {
                vvm = (VirtualMachine2) listNode.getItem();
            }
            boolean vddkTree1 = engine.isVddkEnabled();
            // A bare VirtualMachine2 is never a VDDK candidate at this step.
            if (plainVm == null) vddkTree1 = false;
            else if (vddkTree1)
            {
                try
                {
                    plainVm.checkVddk(false, false);
                }
                catch (Exception ex)
                {
                    // Only a failure the engine classes as "unsupported" turns VDDK off here. Any
                    // other checkVddk failure leaves the tree a VDDK candidate, and skipVddkVms
                    // checks it again and skips it there.
                    if (engine.isVddkUnsupported(ex.getMessage()))
                    {
                        logInfo(task.messages.getMessage("VMWARE_VDDK_BACKUP_NOT_SUPPORT") + " " + task.messages.getMessage("VIRTUAL_MACHINE") + " = \"" + tree.getParent().getNode().getTitle() + "\""
                                + " " + task.messages.getMessage("REASON") + " = \"" + ex.getMessage() + "\"", true);
                        vddkTree1 = false;
                    }
                }
            }
            // Worked case: VDDK enabled and the check passes, so both flags start true. A remote
            // entry typed VddkVm keeps vddkTree2 true, a local entry of another type makes
            // vddkTree3 false, and the tree is split below.
            boolean vddkTree2 = vddkTree1;
            boolean vddkTree3 = vddkTree1;
            if (vddkEntry1 != null) vddkTree2 = ObjectType.VddkVm.toString().equals(vddkEntry1.getExtType());
            if (vddkEntry2 != null) vddkTree3 = ObjectType.VddkVm.toString().equals(vddkEntry2.getExtType());
            // When both destinations agree, the tree goes into one list, and the parent node's
            // item is set to the form that list expects: the wrapper for VDDK, the bare VM for
            // plain.
            if (vddkTree2 == vddkTree3)
            {
                if (vddkTree2)
                {
                    tree.getParent().getNode().setItem(plainVm);
                    vddkTrees.add(tree);
                }
                else
                {
                    tree.getParent().getNode().setItem(vvm);
                    plainTrees.add(tree);
                }
            }
            else
            {
                // When the destinations disagree, the tree is copied so that each list gets its
                // own tree with the matching item. In both branches the original is flagged with
                // true and the copy with false.
                SelectionTree treeCopy = tree.copy();
                if (vddkTree2)
                {
                    tree.getParent().getNode().setItem(plainVm);
                    vddkTrees.add(tree);
                    treeCopy.getParent().getNode().setItem(vvm);
                    plainTrees.add(treeCopy);
                }
                else
                {
                    tree.getParent().getNode().setItem(vvm);
                    plainTrees.add(tree);
                    treeCopy.getParent().getNode().setItem(plainVm);
                    vddkTrees.add(treeCopy);
                }
                tree.setHasFlag(true);
                treeCopy.setHasFlag(false);
            }
        }
    }

    /**
     * Logged as an error. A suffix is added only when the two per-destination full flags differ:
     * the flag for false selects the SKIP_LOCAL text and the flag for true selects SKIP_REMOTE.
     * The reason is appended only when it is non-null and non-empty.
     */
    protected void logSkipVm(SelectionTree tree, String message, String reason)
    {
        String logMessage = message;
        if (tree.hasFullFlag(false) != tree.hasFullFlag(true))
        {
            if (tree.hasFullFlag(false))
            {
                logMessage += (" (" + task.messages.getMessage("VMWARE_VM_BACKUP_SKIP_LOCAL") + ")");
            }
            else
            {
                logMessage += (" (" + task.messages.getMessage("VMWARE_VM_BACKUP_SKIP_REMOTE") + ")");
            }
        }
        logMessage += (" " + task.messages.getMessage("VIRTUAL_MACHINE") + " = \"" + tree.getNode().getTitle() + "\"");
        if (reason != null && !"".equals(reason)) logMessage += (" " + task.messages.getMessage("REASON") + " = \"" + reason + "\"");
        logError(logMessage);
    }

    /**
     * When mixed mode is not allowed, one whole list is logged and emptied. With VDDK enabled the
     * plain trees are dropped, otherwise the VDDK trees are. Each tree left in vddkTrees is then
     * checked again. Trees that fail stay in the list but are marked skipped, and runBackup's
     * loops pass over them through isSkipped.
     */
    protected void skipVddkVms(ArrayList plainTrees, ArrayList vddkTrees)
    {
        if (!engine.isMixedModeAllowed())
        {
            if (engine.isVddkEnabled())
            {
                for (Iterator it = plainTrees.iterator(); it.hasNext(); )
                {
                    SelectionTree tree = (SelectionTree) it.next();
                    logSkipVm(tree, task.messages.getMessage("VMWARE_VM_BACKUP_SKIP_VDDK"), task.messages.getMessage("VMWARE_VDDK_NOT_SUPPORT"));
                }
                plainTrees.clear();
            }
            else
            {
                for (Iterator it = vddkTrees.iterator(); it.hasNext(); )
                {
                    SelectionTree tree = (SelectionTree) it.next();
                    logSkipVm(tree, task.messages.getMessage("VMWARE_VM_BACKUP_SKIP_VDDK"), task.messages.getMessage("VMWARE_VDDK_NOT_ENABLE"));
                }
                vddkTrees.clear();
            }
        }
        for (Iterator it = vddkTrees.iterator(); it.hasNext(); )
        {
            SelectionTree tree = (SelectionTree) it.next();
            FileSelectionNode vmNode = tree.getParent().getNode();
            // A non-plain item in the VDDK list is always skipped, with no check.
            if (vmNode.isPlainItem())
            {
                try
                {
                    ((PlainBackupItem) vmNode.getItem()).checkVddk(false, false);
                }
                catch (Exception ex)
                {
                    logSkipVm(tree, task.messages.getMessage("VMWARE_VM_BACKUP_SKIP_VDDK"), ex.getMessage());
                    tree.skip();
                }
            }
            else
            {
                logSkipVm(tree, task.messages.getMessage("VMWARE_VM_BACKUP_SKIP_VDDK"), task.messages.getMessage("VMWARE_VDDK_NOT_SUPPORT"));
                tree.skip();
            }
        }
    }

    /**
     * Only VM item nodes go further. A destination whose node was sealed by runBackup's quota
     * count is dropped with a quota message, and the local one is logged with the local-copy
     * prefix. Each round of the loop runs the snapshot path again for the destinations still open.
     * Remote stays open only while its writer reports needsRetry, local likewise. The method
     * returns once both are closed or the task is aborted.
     */
    protected void backupVmQuota(EntryFactory factory, BsetFileIndex localIndex,
                                 BsetFileIndex remoteIndex, SelectionTree tree) throws VddkException, IOException
    {
        if (tree == null || tree.getNode() == null) return;
        FileSelectionNode node = tree.getNode();
        if (!node.isVmItem()) return;
        String message = task.messages.getMessage("SKIP_BACKUP_VM", factory.getTitle(tree))
                + " " + task.messages.getMessage("REASON") + " = \"" + task.messages.getMessage("VM_QUOTA_EXCEEDED") + "\"";
        if (remoteIndex != null && node.isSealed(false))
        {
            remoteIndex = null;
            logError(message);
        }
        if (localIndex != null && node.isSealed(true))
        {
            localIndex = null;
            logError(task.messages.getMessage("BS_GENERAL_MSG", task.messages.getMessage("BS_LOCAL_COPY"), message));
        }
        // Only the local writer's retry state is reset before the first round.
        if (localWriter != null) localWriter.resetRetry();
        while (!task.aborted)
        {
            if (localIndex == null && remoteIndex == null) return;
            // The VM attached to each writer is cleared at the start of every round. backupVmPair
            // attaches the resolved VM again once spooling succeeds.
            if (remoteWriter != null) remoteWriter.setVm(null);
            if (localWriter != null) localWriter.setVm(null);
            backupVmSnapshot(factory, localIndex, remoteIndex, tree, task.backupSet.isDeleteSpoolAfterBackup());
            if (remoteWriter == null || !remoteWriter.needsRetry()) remoteIndex = null;
            // Worked case: remote reports no retry and local does, so remoteIndex becomes null and
            // the next round runs local only. If neither asks, both end null and the loop returns
            // at its top.
            if (localWriter != null && localWriter.needsRetry()) continue;
            localIndex = null;
        }
    }

    /**
     * listTree is the VM's child tree, and its parent node holds the VM item. A destination whose
     * full flag is set is left out of this call. Spooling repeats until it succeeds, the VM can no
     * longer be resolved after a failed round, the deadline passes, or the task is aborted. Only a
     * success leads to the snapshot and backupVmPair. The finally block always removes the backup
     * snapshot, deletes the VM's spool file when deleteSpool is set, and releases the VM, even
     * after a failed spool or an exception.
     */
    protected void backupVmSnapshot(
            EntryFactory factory, BsetFileIndex localIndex, BsetFileIndex remoteIndex,
            SelectionTree listTree, boolean deleteSpool) throws VddkException, IOException
    {
        FileSelectionNode listNode = listTree.getParent().getNode();
        String vmValue = listNode.getTitle();
        SelectionTree vmTree = null;
        boolean abort = false;
        boolean plainVm = listNode.isPlainItem();
        if (listTree.hasFullFlag(false)) remoteIndex = null;
        if (listTree.hasFullFlag(true)) localIndex = null;
        listNode.prepareVm();
        // retries spooling until it succeeds, the VM can no longer be resolved, or the retry
        // timeout elapses
        long quitTime = System.currentTimeMillis() + ((long) RetryManager.TIMEOUT * 1000L);
        while (true)
        {
            // A fresh root is made each round, so nested nodes from a failed attempt do not carry
            // into the next one.
            vmTree = factory.createRoot();
            if (task.aborted) break;
            if (!acquireVddkVm(listNode, vmValue, abort))
            {
                // Resolution failed after an earlier failed round, and acquireVddkVm has already
                // logged the skip.
                abort = true;
                break;
            }
            refreshVmFiles(listNode, localIndex, remoteIndex);
            SelectionTree vddkTree = factory.createRoot();
            if (spoolVddkVm(factory, listNode, vddkTree, localIndex, remoteIndex)
                    && checkVddkChildren(vmTree, vddkTree, vmValue))
            {
                abort = false;
                break;
            }
            abort = true;
            if (System.currentTimeMillis() > quitTime)
            {
                logError(task.messages.getMessage("VMWARE_BACKUP_SKIP", vmValue));
                break;
            }
        }
        // When a resolve succeeded, acquireVddkVm has already replaced the item with the resolved
        // VM.
        VirtualMachine2 vm = (VirtualMachine2) listNode.getItem();
        try
        {
            if (!task.aborted && !abort)
            {
                takeSnapshot(vm, plainVm);
                // The plain-item flag is used as oldVM. For such VMs a snapshot failure throws and
                // ends this VM, and on success the VDDK tree is released.
                if (plainVm) vmTree.releaseVddkTree();
                // No backup snapshot exists here if the VM is powered on but snapshots are
                // unsupported, or if a non-plain snapshot failed with only a warning.
                if (!vm.isPoweredOff() && !vm.hasBackupSnapshot()) logInfo(task.messages.getMessage("VM_REMIND_NOT_POWER_ON_VM", vmValue), true);
                // Entries gathered on the selection tree's VM node are copied onto the fresh
                // tree's root, so they are written in this VM's pass.
                copySpoolEntries(listTree.getNode(), vmTree.getNode());
                backupVmPair(factory, localIndex, remoteIndex, vmTree, vm);
            }
        }
        finally
        {
            removeSnapshot(vm);
            if (deleteSpool) deleteTempFile(vm);
            listNode.releaseVm();
        }
    }

    /**
     * Looks up the VM again through the engine. On success the node's item is replaced and the
     * result is true. A failed lookup still returns true while abort is false, so the first
     * failure only costs one round with the old item. Only a failure after a failed round logs the
     * skip and returns false.
     */
    protected boolean acquireVddkVm(FileSelectionNode listNode, String vmValue, boolean abort)
    {
        VirtualMachine2 vvm = (VirtualMachine2) engine.resolve(listNode.getItem());
        if (vvm != null)
        {
            listNode.setItem(vvm);
        }
        else if (abort)
        {
            logError(task.messages.getMessage("VMWARE_SPOOLING_FAILED") + " (" + vmValue + ")");
            logError(task.messages.getMessage("VMWARE_BACKUP_SKIP", vmValue));
            return false;
        }
        return true;
    }

    /**
     * Waits a fixed second. Then, for each open destination, it marks the node loaded, or
     * loaded-delta for local, when that writer already holds the node's existing entry.
     */
    protected void refreshVmFiles(FileSelectionNode listNode, BsetFileIndex localIndex, BsetFileIndex remoteIndex)
    {
        (new Sleeper()).sleep(1000L);
        if (remoteIndex != null && hasSpoolEntry(listNode.getEntry(false), false)) listNode.markLoaded();
        if (localIndex != null && hasSpoolEntry(listNode.getEntry(true), true)) listNode.markLoadedDelta();
    }

    /**
     * Wraps the VM's list node in a standalone tree under a new root and registers it with the
     * factory. It then runs a dropFile pass that places the spooled file nodes under parent. The
     * result is true only when spooling succeeded and no access failure was reported during it.
     * The log label gets the VDDK suffix for plain items.
     */
    protected boolean spoolVddkVm(
            EntryFactory factory,
            FileSelectionNode listNode,
            SelectionTree parent, BsetFileIndex localIndex, BsetFileIndex remoteIndex) throws BackupException
    {
        SelectionTree listTree = factory.createTree(listNode);
        String message = task.messages.getMessage("VMWARE_SPOOLING_FROM", factory.getTitle(listTree));
        if (listNode.isPlainItem()) message += " (" + task.messages.getMessage("VMWARE_VDDK_LABLE") + ")";
        logInfo(message, true);
        factory.register(listTree);
        SelectionTree tree = factory.createRoot();
        tree.addChild(listTree);
        return runBackupPass(factory, localIndex, remoteIndex, tree, parent, true);
    }

    /**
     * Moves the spooled children into vmTree and spools their files. A null child list logs the
     * skip and returns false. A VddkException goes up to backupVmSafely, which logs it. Any other
     * exception becomes a synthetic accessFail event that logs and sets accessFailed, and the
     * false result lets the retry loop try again.
     */
    protected boolean checkVddkChildren(SelectionTree vmTree, SelectionTree listTree, String vmValue) throws VddkException
    {
        SelectionTree[] children = listTree.takeChildren();
        if (children == null)
        {
            logError(task.messages.getMessage("VMWARE_BACKUP_SKIP", vmValue));
            return false;
        }
        for (SelectionTree child : children)
        {
            vmTree.addChild(child);
        }
        try
        {
            if (!spoolVmTree(vmTree)) return false;
        }
        catch (VddkException e)
        {
            throw e;
        }
        catch (Exception ee)
        {
            handleVmEvent(new VmEvent("accessFail", null, vmValue, null, new String[] { "doBackupVm" }));
            return false;
        }
        return true;
    }

    /**
     * Returns without a snapshot when the VM is null, already has the backup snapshot, is powered
     * off, or cannot be snapshotted. Memory is included only for non-plain VMs, and quiescing is
     * always requested. The fixed snapshot name is the one removeSnapshot deletes. On failure the
     * flag is cleared. For plain VMs a VddkException is raised, and for others a warning is logged
     * and the backup goes on.
     */
    protected void takeSnapshot(VirtualMachine2 vm, boolean oldVM) throws VddkException
    {
        if (vm == null || vm.hasBackupSnapshot()) return;
        final boolean memory = !oldVM;
        final boolean quiesce = true;
        final String vmValue = vm.getName();
        if (vm.isPoweredOff() || vm.isSnapshotUnsupported()) return;
        String message = task.messages.getMessage("VMWARE_BACKUP_VM_TAKE_SNAPSHOT_STARTED", vmValue);
        logInfo(task.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", message), true);
        try
        {
            String desc = "Snapshot taken for backup " + DATE_FORMAT.format(Calendar.getInstance().getTime());
            engine.createSnapshot(vm, "__snapshot_for_backup__", desc, memory, quiesce);
            logInfo(task.messages.getMessage("VMWARE_SNAPSHOT_CREATED") + " " + task.messages.getMessage("VIRTUAL_MACHINE") + " = \"" + vmValue + "\"", true);
            vm.setBackupSnapshot(true);
        }
        catch (Exception ee)
        {
            vm.clearBackupSnapshot();
            if (oldVM)
            {
                String desc = task.messages.getMessage("VMWARE_BACKUP_VM_TAKE_SNAPSHOT_FAILED")
                        + " " + task.messages.getMessage("ERROR") + " = \"" + ee.getMessage() + "\"";
                throw new VddkException(desc);
            }
            logWarningWithReason(task.messages.getMessage("VMWARE_BACKUP_VM_TAKE_SNAPSHOT_FAILED")
                    + " " + task.messages.getMessage("VIRTUAL_MACHINE") + " = \"" + vmValue + "\"", ee.getMessage());
        }
    }

    /**
     * Acts only when the backup snapshot flag is set. If the delete fails, a warning is logged and
     * the flag stays set.
     */
    protected void removeSnapshot(VirtualMachine2 vm)
    {
        if (vm == null || !vm.hasBackupSnapshot()) return;
        final String vmValue = vm.getName();
        String message = task.messages.getMessage("VMWARE_REMOVING_SNAPSHOT") + " (" + vmValue + ")";
        logInfo(task.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", message), true);
        try
        {
            engine.deleteSnapshot(vm, "__snapshot_for_backup__");
            logInfo(task.messages.getMessage("VMWARE_SNAPSHOT_REMOVED") + " " + task.messages.getMessage("VIRTUAL_MACHINE") + " = \"" + vmValue + "\"", true);
            vm.setBackupSnapshot(false);
        }
        catch (Exception ee)
        {
            logWarningWithReason(task.messages.getMessage("VMWARE_SNAPSHOT_REMOVE_FAILED")
                    + " " + task.messages.getMessage("VIRTUAL_MACHINE") + " = \"" + vmValue + "\"", ee.getMessage());
        }
    }

    /**
     * Initialises the engine, then waits up to RetryManager.TIMEOUT seconds for the per-host
     * "backup" slot, pausing RETRY_WAIT seconds between tries. It then starts the writer threads
     * and makes a first pass over the whole tree without dropping files. If that pass succeeds, it
     * backs up the tree-level items, counts the VMs against the quota, sorts and filters them, and
     * backs up the plain VMs and then the VDDK ones. Inner finally blocks complete, join and close
     * the indexes and threads. The outer one deletes the spool and releases the slot.
     */
    protected void runBackup() throws IOException, InterruptedException
    {
        if (task.aborted) return;
        engine = (VmwareSourceBase) BackupTask.getSource(task);
        engine.setListener(this);
        engine.init();
        localWriter = (LocalVmWriter) task.localWriter;
        remoteWriter = (RemoteVmWriter) task.remoteWriter;
        RetryManager retries = RetryManager.getInstance();
        // TIMEOUT is in seconds and is scaled to milliseconds here.
        long quitTime = System.currentTimeMillis() + ((long) RetryManager.TIMEOUT * 1000L);
        boolean lived = false;
        while (!task.aborted && System.currentTimeMillis() <= quitTime)
        {
            if (retries.acquire(task.backupSet.getHostKey(),
                    "backup", task.eventManager, engine))
            {
                lived = true;
                break;
            }
            logInfo(task.messages.getMessage("VMWARE_RUNNING_ERROR", engine.getServerName()) + " " + task.messages.getMessage("RETRY", new Integer(
                    RetryManager.RETRY_WAIT)), true);
            // Sleeps in one-second steps, so an abort is seen within about a second instead of
            // after the full RETRY_WAIT.
            for (int i = 0; i < RetryManager.RETRY_WAIT && !task.aborted; i++)
                (new Sleeper()).sleep(1000L);
        }
        // This return comes before the try block, so a slot that was never acquired is not
        // released.
        if (!lived)
        {
            logError(task.messages.getMessage("VMWARE_RUNNING_ERROR", engine.getServerName()));
            return;
        }
        boolean spoolDeleted = false;
        try
        {
            EntryFactory factory = (EntryFactory) createJob();
            Thread remoteThread = null;
            logInfo(task.messages.getMessage("VMWARE_SPOOLING_SERVER", BackupTask.getSource(task).getServerName()), true);
            SelectionTree tree = factory.getTree();
            SelectionTree[] children = null;
            int localAllow = BackupTask.getVmQuota(task).getLocalVmLimit();
            int remoteAllow = BackupTask.getVmQuota(task).getRemoteVmLimit();
            // The remote request generator and dispatcher threads start only when a remote index
            // exists. The join below depends on remoteThread being set in exactly that case.
            if (task.remoteIndex != null)
            {
                RpcDispatcher remoteDispatcher = new RpcDispatcher(task.eventManager, BackupConstants.BACKUP_DISPATCH, task.remoteWriter);
                task.requestGeneratorThread = new Thread(task.remoteWriter, "RequestGenerator");
                task.requestGeneratorThread.start();
                remoteThread = new Thread(remoteDispatcher, "[Thread][BackupSet Dispatcher][" + task.backupSet.getName() + "]");
                remoteThread.start();
                Thread.sleep(500);
            }
            if (task.localIndex != null)
            {
                if (!task.localOnly) logInfo(task.messages.getMessage("BS_GENERAL_MSG", task.messages.getMessage("BS_LOCAL_COPY"), task.messages.getMessage("BS_EXTRA_LOCAL_BEGIN")), true);
                task.localCopyThread = new Thread(task.localWriter, "BackupToLocal");
                task.localCopyThread.start();
            }
            try
            {
                if (tree != null)
                {
                    // The spool directory is cleared before the first pass.
                    deleteTempDir();
                    // spoolDeleted holds whether the first pass succeeded. Everything below, and
                    // the final deletion of the spool, depend on it.
                    spoolDeleted = runBackupPass(factory, task.localIndex, task.remoteIndex, tree, tree, false);
                }
                if (spoolDeleted)
                {
                    // Child trees are taken now so that each VM can be handled on its own later.
                    children = tree.takeChildren();
                    if (children != null)
                    {
                        for (SelectionTree child : children)
                        {
                            // Held-back entries are attached by path to each child first, and
                            // whatever is left goes onto the root.
                            flushSpool(child.getNode(), child.getNode().getPath());
                        }
                    }
                    flushSpool(tree.getNode(), null);
                    for (Iterator it = factory.getSkippedVms().iterator(); it.hasNext(); )
                    {
                        String vmValue = (String) it.next();
                        logError(task.messages.getMessage("VMWARE_BACKUP_SKIP", vmValue));
                    }
                    spoolVmTree(tree);
                    // The tree-level items are written with a null vm, so these waits never abort
                    // the current file.
                    backupVmPair(factory, task.localIndex, task.remoteIndex, tree, null);
                    if (children != null)
                    {
                        ArrayList plainTrees = new ArrayList();
                        ArrayList vddkTrees = new ArrayList();
                        for (SelectionTree child : children)
                        {
                            // VMs that already have an entry in a destination use up quota slots
                            // first. Worked case: localAllow 3 with two children already holding
                            // local entries leaves 1. The first new VM takes it, and any later new
                            // VM is sealed for local. The counters stop at zero and never go
                            // negative.
                            if (task.localIndex != null && child.hasEntry(true) && localAllow > 0) localAllow--;
                            if (task.remoteIndex != null && child.hasEntry(false) && remoteAllow > 0) remoteAllow--;
                        }
                        for (SelectionTree child : children)
                        {
                            if (task.aborted) break;
                            if (child.isSkipped()) continue;
                            if (VmNameUtil.isVmName(child.getNode().getName()))
                            {
                                if (task.localIndex != null && !child.hasEntry(true))
                                {
                                    if (localAllow > 0) localAllow--;
                                    else child.getNode().sealDeep();
                                }
                                if (task.remoteIndex != null && !child.hasEntry(false))
                                {
                                    if (remoteAllow > 0) remoteAllow--;
                                    else child.getNode().seal();
                                }
                            }
                            sortVm(child, plainTrees, vddkTrees);
                        }
                        skipVddkVms(plainTrees, vddkTrees);
                        // Every plain VM is backed up before any VDDK VM.
                        for (Iterator it = plainTrees.iterator(); it.hasNext(); )
                        {
                            if (task.aborted) break;
                            SelectionTree child = (SelectionTree) it.next();
                            if (child.isSkipped()) continue;
                            backupVmSafely(factory, child);
                        }
                        for (Iterator it = vddkTrees.iterator(); it.hasNext(); )
                        {
                            if (task.aborted) break;
                            SelectionTree child = (SelectionTree) it.next();
                            if (child.isSkipped()) continue;
                            backupVmSafely(factory, child);
                        }
                    }
                }
            } catch (Exception e)
            {
                // The trace is printed and the exception rethrown. The finally block below still
                // completes and closes the indexes.
                e.printStackTrace();
                throw e;
            }
            finally
            {
                // The indexes are completed and progress is stopped even when a pass throws. The
                // thread joins and index closes below follow, still within this block.
                if (task.remoteIndex != null)
                {
                    task.remoteIndex.complete();
                    if (task.remoteProgress != null) task.remoteProgress.stop();
                }
                if (task.localIndex != null)
                {
                    task.localIndex.complete();
                    if (task.localProgress != null) task.localProgress.stop();
                }
            if (task.remoteIndex != null)
            {
                // Waits for the dispatcher thread, after the remote index has been marked
                // complete.
                remoteThread.join();
                task.eventManager.fireSetTotalPercentEvent(new Integer(100));
                task.remoteWriter.finish();
                task.remoteIndex.close();
            }
            if (task.localIndex != null)
            {
                task.localCopyThread.join();
                task.eventManager.fireSetTotalLocalCopyPercentEvent(new Integer(100));
                task.localWriter.finish();
                // The file at localCopyPath and the index temp directory are created if they are
                // missing, before the local copy is completed and committed.
                File fileCheckSumFile = new File(task.localCopyPath);
                try
                {
                    if (!FileOps.exists(fileCheckSumFile))
                    {
                        FileOps.create(fileCheckSumFile, true);
                    }
                    File indexTempDir = BackupPathUtil.getIndexTempDir(task.localCopyPath, task.backupSet.getId(), task.backupJob);
                    if (!FileOps.exists(indexTempDir)) FileOps.create(indexTempDir, true);
                    LocalCopyUtil.complete(task.backupSet, task.localCopyPath);
                    task.localWriter.commit();
                    task.localIndex.close();
                    if (!task.localOnly) logInfo(task.messages.getMessage("BS_GENERAL_MSG", task.messages.getMessage("BS_LOCAL_COPY"), task.messages.getMessage("BS_EXTRA_LOCAL_END")), true);
                }
                catch (Exception ee)
                {
                    // A failure while finishing the local copy is logged, not thrown, and the
                    // index is still closed in the finally block below.
                    logError(ee.getMessage());
                }
                finally
                {
                    task.localIndex.close();
                }
            }
            }
        }
        finally
        {
            // The spool directory is removed only when the first pass succeeded and the backup set
            // asks for spool deletion.
            if (spoolDeleted && task.backupSet.isDeleteSpoolAfterBackup()) deleteTempDir();
            retries.release();
            System.gc();
            System.runFinalization();
        }
    }

    protected void reset()
    {
    }

    /**
     * Built with the current engine, so it must run after runBackup has set engine.
     */
    protected BackupJobBase createJob()
    {
        return new EntryFactory(task.messages, task.backupSet, task.eventManager, task.options, task.getWorkingPath(), engine);
    }

    /**
     * Removes the whole spool directory of this task. Any failure is ignored.
     */
    protected void deleteTempDir()
    {
        try
        {
            FileOps.delete(BackupTask.getSpoolPath(task));
        }
        catch (Exception ee)
        {
        }
    }

    /**
     * Removes only this item's path under the spool directory, built by buildLocalPath. Errors are
     * ignored.
     */
    protected void deleteTempFile(ObjectRef item)
    {
        if (item == null) return;
        try
        {
            FileOps.delete(buildLocalPath(item));
        }
        catch (Exception ee)
        {
        }
    }

    /**
     * Joins the spool root and the item's path with the platform separator, using the full path
     * for a FileItem and the path name otherwise. Worked case on a "/" platform: spool "/s" and
     * full path "vm1/disk.vmdk" give "/s/vm1/disk.vmdk". A null item gives the spool root itself.
     */
    protected String buildLocalPath(ObjectRef item)
    {
        String path = BackupTask.getSpoolPath(task);
        if (item != null)
        {
            String rootPath = path + File.separator;
            if (item instanceof FileItem) path = rootPath + ((FileItem) item).getFullPath();
            else path = rootPath + item.getPathName();
        }
        return path;
    }

    /**
     * Sends a backup log event at level -1 plus the info and local-info messages. The server copy
     * is sent only when withServer is true.
     */
    protected void logInfo(String message, boolean withServer)
    {
        BackupLogEvent event = new BackupLogEvent();
        event.message = message;
        event.detail = "";
        event.level = -1;
        task.eventManager.fireLogBackupEvent(event);
        task.eventManager.fireLogInfoEvent(message);
        task.eventManager.fireLogLocalInfoEvent(message);
        if (withServer) task.eventManager.fireLogServerInfoEvent(message);
    }

    /**
     * Warnings go to the main and local logs only, with no backup event and no server copy.
     */
    protected void logWarning(String message)
    {
        task.eventManager.fireLogWarnEvent(message);
        task.eventManager.fireLogLocalWarnEvent(message);
    }

    /**
     * The ERROR text and reason are appended only when the reason is non-empty.
     */
    protected void logWarningWithReason(String message, String reason)
    {
        if (reason != null && reason.length() > 0) message += (" " + task.messages.getMessage("ERROR") + " = \"" + reason + "\"");
        logWarning(message);
    }

    protected void logError(String message)
    {
        task.eventManager.fireLogErrorEvent(message);
        task.eventManager.fireLogLocalErrorEvent(message);
    }

    // --- override events from VmBackupListener ---

    public void handleVmEvent(VmEvent e)
    {
        if (e == null) return;
        String type = e.getType();
        String value = VmwareSourceBase.toDisplayText(e.getValue());
        if ("accessFail".equals(type))
        {
            logInfo(task.messages.getMessage("VMWARE_ACCESS_FAILED", value), true);
            accessFailed = true;
        }
        else if ("fault".equals(type))
        {
            logError(task.messages.getMessage("UNCLASSIFIED_MSG") + ": " + VmwareSourceBase.toDisplayText(e.toString()));
        }
        else if ("vmVddkOptEnable".equals(type))
        {
            logInfo(task.messages.getMessage("VMWARE_VDDK_VM_CBT_ENABLE") + " " + task.messages.getMessage("VIRTUAL_MACHINE") + " = \"" + value + "\"", true);
        }
        else if ("vmUpgrade".equals(type))
        {
            logInfo(task.messages.getMessage("VMWARE_VDDK_VM_UPGRADE") + " " + task.messages.getMessage("VIRTUAL_MACHINE") + " = \"" + value + "\"", true);
        }
        else if ("vmUpgradeAbort".equals(type))
        {
            String message = task.messages.getMessage("VMWARE_VDDK_VM_UPGRADE_ABORTED") + " " + task.messages.getMessage("VIRTUAL_MACHINE") + " = \"" + value + "\"";
            String[] reasons = e.getReasons();
            if (reasons != null)
            {
                for (String reason : reasons)
                {
                    message += (" " + reason);
                }
            }
            logInfo(message, true);
        }
        else if ("vmNotReady".equals(type))
        {
            String message = task.messages.getMessage("VMWARE_VM_NOT_READY", value);
            String[] reasons = e.getReasons();
            if (reasons != null)
            {
                for (int i = 0; i < reasons.length; ++i)
                {
                    if (i == 0) message += (" " + task.messages.getMessage("REASON") + " = \"" + reasons[i]);
                    else message += (" " + reasons[i]);
                }
                message += "\"";
            }
            logError(message);
        }
        else
        {
            logWarning(task.messages.getMessage("UNCLASSIFIED_MSG") + ": " + VmwareSourceBase.toDisplayText(e.toString()));
        }
    }

    /**
     * Setting aborted stops every loop and pass in this worker that tests task.aborted.
     */
    public void handleSessionError(VmEvent e)
    {
        if (e == null) return;
        logError(task.messages.getMessage("UNCLASSIFIED_MSG") + ": " + VmwareSourceBase.toDisplayText(e.toString()));
        task.aborted = true; // abort
    }

    /**
     * Answers only "choice" events, and only when the task has a prompt. The prompt is shown in
     * mode 2 when the event can be cancelled and in mode 3 otherwise. The result is the selected
     * option's value, or null for any other type, a missing prompt or no selection.
     */
    public String chooseOption(VmEvent e)
    {
        if (e == null) return null;
        String summary = VmwareSourceBase.toDisplayText(e.getSummary());
        String detail = VmwareSourceBase.toDisplayText(e.getValue());
        if ("choice".equals(e.getType()))
        {
            if (BackupTask.getPrompt(task) != null)
            {
                BackupTask.getPrompt(task).show(
                        e.isCancelable() ? 2 : 3,
                        e.getTitle(),
                        VmMessages.compose(summary, detail, e.getDetail()),
                        e.getOptions(),
                        e.getDefaultOption());
                if (BackupTask.getPrompt(task).getSelection() != null) return BackupTask.getPrompt(task).getSelection().getValue();
            }
        }
        return null;
    }

    /**
     * Any failure is swallowed, including the case where the writer chosen by localCopyMode is
     * null.
     */
    public void updateProgress(String message, int value)
    {
        try
        {
            if (localCopyMode) localWriter.updateProgress(message, value);
            else remoteWriter.updateProgress(message, value);
        }
        catch (Exception ee)
        {
        }
    }

    public String translate(String key)
    {
        return VmMessages.translate(task.messages, key);
    }

    /**
     * Checks cancellation
     */
    public boolean isAborted()
    {
        return task.aborted;
    }

    /**
     * A false result tells spoolVmChildren not to descend into this child, and true lets it
     * continue. For a VM, a non-empty identifier error or an exception marks it failed. In
     * dropFile passes, raw disks and independent disks of powered-on VMs are unselected and passed
     * over. Files are forced and added under vmTree with their local path resolved under the spool
     * root.
     */
    protected boolean spoolItem(SelectionTree listTree, SelectionTree vmTree, boolean dropFile)
    {
        if (listTree == null || listTree.getNode() == null) return false;
        ObjectRef item = listTree.getNode().getItem();
        if (item == null) return true;
        boolean fileItem = item instanceof FileItem;
        if (!fileItem && !item.hasFiles()) return true;
        String vmValue = item.getName();
        boolean fail = false;
        boolean special = false;
        if (item instanceof VirtualMachine2)
        {
            try
            {
                String uuidError = listTree.getVmIdentifier();
                if (uuidError != null && !"".equals(uuidError))
                {
                    fail = true;
                    logError(task.messages.getMessage("VMWARE_ERROR_VM_UUID") + " " + task.messages.getMessage("VIRTUAL_MACHINE") + " = \"" + vmValue
                            + "\" , \"" + uuidError + "\"");
                }
            }
            catch (Exception ee)
            {
                fail = true;
                logError(task.messages.getMessage("VMWARE_ACCESS_FAILED", vmValue)
                        + " " + task.messages.getMessage("VIRTUAL_MACHINE") + " UUID");
            }
            special = true;
        }
        else if (item instanceof VmDriveDisk)
        {
            VmDriveDisk disk = (VmDriveDisk) item;
            VirtualMachine2 vvm = disk.getOwner();
            if (dropFile)
            {
                DiskType source = disk.getSource();
                if (source == DiskType.RawDisc)
                {
                    logWarning(task.messages.getMessage("VMWARE_RAW_DISK_SKIPPED", vmValue));
                    listTree.unselect();
                    return true;
                }
                if (source == DiskType.IndependentDisc && vvm.isPoweredOn())
                {
                    logWarning(task.messages.getMessage("VMWARE_INDEP_DISK_SKIPPED", vmValue));
                    listTree.unselect();
                    return true;
                }
            }
            special = true;
        }
        SelectionTree diskTree = listTree;
        if (item.getGroupName() != null)
        {
            // A grouped item gets its node under the group name in vmTree. When it also has a
            // display name, the original tree is marked finished and the group node takes its
            // place from here on.
            diskTree = vmTree.ensureNode(item.getGroupName(), item, false);
            if (item.getDisplayName() != null)
            {
                listTree.markFinished();
                diskTree.setParent(listTree);
                listTree = diskTree;
            }
        }
        if (special)
        {
            if (fail)
            {
                listTree.skip();
                logError(task.messages.getMessage("VMWARE_BACKUP_SKIP", vmValue));
                return false;
            }
            // Outside dropFile passes, VM and disk items stop here. runBackup's first pass
            // therefore neither spools them nor descends into them, and leaves them to the per-VM
            // passes.
            if (!dropFile) return false;
        }
        String rootPath = buildLocalPath(item);
        ArrayList children = null;
        if (fileItem)
        {
            children = new ArrayList();
            children.add((FileItem) item);
        }
        else children = item.getFiles();
        if (children != null)
        {
            for (Iterator it = children.iterator(); it.hasNext(); )
            {
                if (task.aborted) return true;
                FileItem file = (FileItem) it.next();
                try
                {
                    if (file.isRestorable()) file.resolveLocalPath(rootPath, null);
                    file.setForced(true);
                    vmTree.ensureNode(file.getDisplayName(), file, true);
                }
                catch (Exception ee)
                {
                    // A single file failure stops the remaining files of this item.
                    logError(task.messages.getMessage("VMWARE_SPOOLING_FAILED", ee.getClass().toString()));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Walks the sorted children depth-first, handling only nodes of kind "normal". Unselected
     * children are neither spooled nor descended into. An inaccessible selected item is skipped
     * and logged. Returns false on abort, on any exception, or when a nested call fails, and a
     * false from spoolItem only blocks the descent.
     */
    protected boolean spoolVmChildren(SelectionTree listTree, SelectionTree vmTree, boolean dropFile)
    {
        if (listTree == null || vmTree == null) return false;
        SelectionTree[] children = listTree.getSortedChildren();
        if (children == null || children.length <= 0) return true;
        try
        {
            for (SelectionTree child : children)
            {
                if (task.aborted) return false;
                FileSelectionNode node = child.getNode();
                if (node.getKind().equals("normal"))
                {
                    ObjectRef item = node.getItem();
                    if (item == null) continue;
                    if (child.isSelected(task.backupSet))
                    {
                        if (!item.isAccessible())
                        {
                            child.skip();
                            logError(task.messages.getMessage("VMWARE_ACCESS_FAILED", item.getName()));
                            continue;
                        }
                        if (!spoolItem(child, vmTree, dropFile)) continue;
                    }
                    if (child.isSelected(task.backupSet) && !spoolVmChildren(child, vmTree, dropFile)) return false;
                }
            }
        }
        catch (Exception ee)
        {
            return false;
        }
        return true;
    }

    /**
     * Recursively prepares every selected, unskipped, unfinished restorable file. A failed
     * prepareTarget logs the file and skips that child, and the rest continue. Only an access
     * event through handleVmEvent changes spoolVmTree's result.
     */
    protected void spoolAllFiles(SelectionTree listTree) throws IOException
    {
        if (listTree == null) return;
        SelectionTree[] children = listTree.getSortedChildren();
        if (children != null && children.length > 0)
        {
            for (SelectionTree child : children)
            {
                if (task.aborted) return;
                if (!child.isSelected(task.backupSet)) continue;
                if (child.isSkipped()) continue;
                if (child.isFinished()) continue;
                ObjectRef item = child.getNode().getItem();
                if (item instanceof FileItem)
                {
                    FileItem file = (FileItem) item;
                    if (file.isRestorable())
                    {
                        logInfo(task.messages.getMessage("VMWARE_SPOOLING_FILE", file.getName()), true);
                        if (!file.prepareTarget())
                        {
                            logError(task.messages.getMessage("VMWARE_ACCESS_FAILED", file.getName()));
                            child.skip();
                        }
                    }
                }
                else spoolAllFiles(child);
            }
        }
    }

    /**
     * Clears accessFailed and spools. The pass succeeds only if spooling returns true and no
     * access failure arrived during it. On success the existing index contents are read into the
     * tree, remote first and then local. dropFile passes start from vmTree's top level.
     */
    public boolean runBackupPass(EntryFactory factory,
                              BsetFileIndex localIndex,
                              BsetFileIndex remoteIndex,
                              SelectionTree listTree, SelectionTree vmTree,
                              boolean dropFile) throws BackupException
    {
        accessFailed = false;
        boolean backedup = spoolVmChildren(listTree, vmTree, dropFile) && !accessFailed;
        if (backedup)
        {
            SelectionTree listTopTree = vmTree;
            if (dropFile) listTopTree = vmTree.findTopLevel();
            if (remoteIndex != null) backupLocalFiles(factory, remoteIndex, false, listTopTree, false, dropFile);
            if (localIndex != null) backupLocalFiles(factory, localIndex, !task.localOnly, listTopTree, true, dropFile);
        }
        return backedup;
    }

    /**
     * Returns false only when an access failure event arrived while the files were prepared.
     */
    protected boolean spoolVmTree(SelectionTree vmTree) throws IOException
    {
        accessFailed = false;
        spoolAllFiles(vmTree);
        return !accessFailed;
    }

    /**
     * Scans the chosen list for the first entry whose target canonical path equals name, then
     * removes and returns it. The removal happens after the loop, not through the iterator.
     * Returns null when nothing matches.
     */
    protected BackupFileEntry takeSpoolEntry(String name, boolean local)
    {
        ArrayList entryList = remoteSkipped;
        if (local) entryList = localSkipped;
        BackupFileEntry entry = null;
        for (Iterator it = entryList.iterator(); it.hasNext(); )
        {
            BackupFileEntry fi = (BackupFileEntry) it.next();
            if (fi.getFileSystemObjectTargetCanonicalPath().equals(name))
            {
                entry = fi;
                break;
            }
        }
        if (entry != null) entryList.remove(entry);
        return entry;
    }

    /**
     * Returns null for a null file, a full-backup file whose checksum is -2, a checksum-pair file,
     * or an incomplete file. Callers treat that null as "no entry".
     */
    protected BackupFileEntry toEntry(IndexedFile bsetFile)
    {
        BackupFileEntry entry = null;
        if (bsetFile != null)
        {
            boolean ignore = bsetFile.isFullBackupFile() && bsetFile.getCheckSum() == -2L;
            if (!ignore && !bsetFile.isChecksumPairFile() && bsetFile.isCompleted()) entry = new BackupFileEntry(bsetFile);
        }
        return entry;
    }

    /**
     * The index parameter is named remoteIndex but serves both destinations. The start message
     * goes to the backup and info logs. The finish message sits in finally, so it is logged even
     * when backupTree throws, and it also goes to the local log.
     */
    public void backupLocalFiles(
            EntryFactory factory, BsetFileIndex remoteIndex,
            boolean localCopy, SelectionTree listTree,
            boolean useLocal, boolean dropFile) throws BackupException
    {
        String message = task.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", task.messages.getMessage("BS_START_READ_LOCAL_FILES"));
        if (localCopy) message = task.messages.getMessage("BS_GENERAL_MSG", task.messages.getMessage("BS_LOCAL_COPY"), message);
        BackupLogEvent event = new BackupLogEvent();
        event.message = message;
        event.detail = "";
        event.level = -1;
        task.eventManager.fireLogBackupEvent(event);
        task.eventManager.fireLogInfoEvent(message);
        try
        {
            backupTree(factory, remoteIndex, listTree, useLocal, dropFile);
        }
        finally
        {
            String message2 = task.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", task.messages.getMessage("BS_START_READ_LOCAL_FILES"));
            message2 = task.messages.getMessage("BS_GENERAL_MSG", message2, task.messages.getMessage("BS_COMPLETE"));
            if (localCopy) message2 = task.messages.getMessage("BS_GENERAL_MSG", task.messages.getMessage("BS_LOCAL_COPY"), message2);
            task.eventManager.fireLogInfoEvent(message2);
            task.eventManager.fireLogLocalInfoEvent(message2);
            BackupLogEvent event2 = new BackupLogEvent();
            event2.message = message2;
            event2.detail = "";
            event2.level = -1;
            task.eventManager.fireLogBackupEvent(event2);
        }
    }

    /**
     * Matches a node's index listing against its sorted, included children. Existing entries are
     * attached to the children, and entries with no child are recorded through backupEntry. In
     * non-drop passes, VM nodes are left to the per-VM passes. The first listing only gathers VDDK
     * delta entries, and that gathering stops at the end or at the first entry toEntry rejects.
     */
    protected void backupTree(
            EntryFactory factory, BsetFileIndex localIndex, SelectionTree listTree,
            boolean useLocal, boolean dropFile) throws BackupException
    {
        if (localIndex == null || listTree == null || listTree.getNode() == null) return;
        FileSelectionNode listNode = listTree.getNode();
        if (!dropFile && listNode.isVmItem()) return;
        FileIterator remoteIt = localIndex.listFiles(listNode.getPath());
        ArrayList pendingVddkFiles = new ArrayList();
        while (true)
        {
            BackupFileEntry remoteFile = null;
            if (remoteIt != null && remoteIt.hasNext()) remoteFile = toEntry((IndexedFile) remoteIt.next());
            if (remoteFile == null)
            {
                FileIterator localIt = localIndex.listFiles(listNode.getPath());
                BackupFileEntry localFile = null;
                SelectionTree[] children = listTree.getSortedChildren();
                FileSelectionNode vddkListNode = null;
                // Worked merge: child keys A, C and index entries A, B, C, D. A matches A. C sorts
                // after B, so B is recorded and the same child is tried again. C then matches C,
                // and D is recorded by the remainder loop.
                for (int i = 0; children != null && i < children.length; ++i)
                {
                    if (task.aborted) return;
                    SelectionTree tree = children[i];
                    FileSelectionNode node = tree.getNode();
                    if (factory.isIncluded(tree))
                    {
                        // skip VDDK delta entries
                        while (true)
                        {
                            if (localFile == null && localIt != null && localIt.hasNext())
                            {
                                localFile = toEntry((IndexedFile) localIt.next());
                            }
                            if (localFile == null || !FileEntryUtil.isVddkDelta(localFile)) break;
                            localFile = null;
                        }
                        // A child with no current entry for this destination is neither matched
                        // nor descended into.
                        BackupFileEntry curLocalFile = factory.getEntry(tree, useLocal);
                        if (curLocalFile != null)
                        {
                            FileKey treeKey = new FileKey("Current", curLocalFile);
                            if (localFile != null && treeKey.compare((FileKey) localFile.getKey()) >= 0)
                            {
                                if (treeKey.compare((FileKey) localFile.getKey()) > 0)
                                {
                                    node.setEntry(null, useLocal);
                                    backupEntry(factory, listNode, localIndex, localFile, useLocal, true);
                                    // The continue advances i again, so this child is compared
                                    // with the next index entry.
                                    --i; // rollback
                                    localFile = null;
                                    continue;
                                }
                                node.setEntry(localFile, useLocal);
                                // The node is also marked loaded when its writer already holds the
                                // matched entry.
                                if (hasSpoolEntry(localFile, useLocal))
                                {
                                    if (useLocal) node.markLoadedDelta();
                                    else node.markLoaded();
                                }
                                if (node.isVddkItem()) vddkListNode = node;
                                localFile = null;
                            }
                            else node.setEntry(null, useLocal);
                            backupTree(factory, localIndex, tree, useLocal, dropFile);
                        }
                    }
                }
                // The gathered delta entries go to the last matched VDDK node as pending, or onto
                // the list node when none matched.
                for (Iterator it = pendingVddkFiles.iterator(); it.hasNext(); )
                {
                    BackupFileEntry entry = (BackupFileEntry) it.next();
                    if (vddkListNode != null) vddkListNode.addPending(entry, useLocal);
                    else listNode.addEntry(entry, useLocal);
                }
                if (localFile != null) backupEntry(factory, listNode, localIndex, localFile, useLocal, true);
                while (localIt != null && localIt.hasNext())
                {
                    BackupFileEntry remainder = toEntry((IndexedFile) localIt.next());
                    if (remainder != null) backupEntry(factory, listNode, localIndex, remainder, useLocal, true);
                }
                break;
            }
            if (FileEntryUtil.isVddkDelta(remoteFile)) pendingVddkFiles.add(remoteFile);
        }
    }

    /**
     * Records an index entry that has no matching selection node. VDDK deltas are dropped in
     * dropFile passes, and excluded paths are dropped always. An entry with a non-empty target
     * canonical path is held back without its children. Any other entry has its children recorded
     * first, then is added itself, followed by any held-back entry whose target equals its
     * canonical path.
     */
    protected void backupEntry(
            EntryFactory factory,
            FileSelectionNode listNode, BsetFileIndex localIndex, BackupFileEntry entry,
            boolean useLocal, boolean dropFile) throws BackupException
    {
        if (entry == null || listNode == null) return;
        if (dropFile && FileEntryUtil.isVddkDelta(entry)) return;
        if (factory.isExcluded(entry.getFullPath())) return; // skip unselected items
        String skippedName = entry.getFileSystemObjectTargetCanonicalPath();
        if (skippedName != null && !"".equals(skippedName))
        {
            if (useLocal) localSkipped.add(entry);
            else remoteSkipped.add(entry);
        }
        else
        {
            FileIterator it = localIndex.listFiles(entry.getFullPath());
            while (it != null && it.hasNext())
            {
                BackupFileEntry child = toEntry((IndexedFile) it.next());
                if (child != null) backupEntry(factory, listNode, localIndex, child, useLocal, dropFile);
            }
            listNode.addEntry(entry, useLocal);
            BackupFileEntry entry2 = takeSpoolEntry(entry.getCanonicalPath(), useLocal);
            if (entry2 != null) listNode.addEntry(entry2, useLocal);
        }
    }

    /**
     * Asks the writer for the given destination whether it holds the entry. Returns false when
     * that writer is null.
     */
    protected boolean hasSpoolEntry(BackupFileEntry entry, boolean local)
    {
        if (!local)
        {
            if (remoteWriter != null) return remoteWriter.contains(entry);
        }
        else if (localWriter != null) return localWriter.contains(entry);
        return false;
    }

    /**
     * With a name, moves at most one held-back entry per destination whose target matches it. With
     * null, moves every remaining entry onto the node and empties both lists.
     */
    protected void flushSpool(FileSelectionNode listNode, String name)
    {
        if (name != null)
        {
            BackupFileEntry localEntry = takeSpoolEntry(name, true);
            if (localEntry != null) listNode.addEntry(localEntry, true);
            BackupFileEntry remoteEntry = takeSpoolEntry(name, false);
            if (remoteEntry != null) listNode.addEntry(remoteEntry, false);
        }
        else
        {
            for (Iterator it = localSkipped.iterator(); it.hasNext(); )
            {
                listNode.addEntry((BackupFileEntry) it.next(), true);
            }
            localSkipped.clear();
            for (Iterator it = remoteSkipped.iterator(); it.hasNext(); )
            {
                listNode.addEntry((BackupFileEntry) it.next(), false);
            }
            remoteSkipped.clear();
        }
    }

    /**
     * Copies the local and remote entry lists of the source VM node onto the new node, local
     * first. Nothing happens when either node is null.
     */
    protected void copySpoolEntries(FileSelectionNode sourceVmNode, FileSelectionNode vmSkeletonNode)
    {
        if (sourceVmNode != null && vmSkeletonNode != null)
        {
            ArrayList preparedEntries = sourceVmNode.getEntries(true);
            for (Iterator it = preparedEntries.iterator(); it.hasNext(); )
            {
                vmSkeletonNode.addEntry((BackupFileEntry) it.next(), true);
            }
            preparedEntries = sourceVmNode.getEntries(false);
            for (Iterator it = preparedEntries.iterator(); it.hasNext(); )
            {
                vmSkeletonNode.addEntry((BackupFileEntry) it.next(), false);
            }
        }
    }
}
