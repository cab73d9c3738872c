/*
 * Backs up the virtual machines of a VM host to a remote destination, a local copy, or both. run
 * connects, starts the writer threads and builds the source tree. It then makes one pass over the
 * whole tree and works out the per-VM quotas. After that, skipQuotaExceededVm and spoolVmNode
 * handle one VM at a time: they re-fetch it, merge its tree with the existing backup through
 * walkTree, spool files to a temp folder, take a snapshot and hand the result to
 * backupWithWriters. The accessFailed flag ties these together: onVMwareEvent sets it, several
 * steps reset it, and it decides both writer aborts and retries.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.afc.event.BackupLogEntry;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.obc.core.bset.file.BackupFileList;
import com.ixdaria.obc.core.bset.file.BackupSetContext;
import com.ixdaria.obc.core.bset.rpc.BackupSetDispatcher;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Listens to events from the host connection, because run registers it there. Snapshot progress is
 * logged, and an "accessFail" event raises accessFailed for the running pass.
 */
class VMwareBackupTask
  implements BackupEventListener, EntityObserver
{
  /**
   * Shared run state. Its cancelled flag is checked by every loop here, and onFault sets it to
   * stop the whole task.
   */
  private final BackupContext context;
  /**
   * Remote writer, taken from context.writer in run. It is null until then, and when there is no
   * remote destination, so every use is null-checked.
   */
  private FileBackupWriter fileWriter;
  /**
   * Local-copy writer, taken from context.localBackup in run. Like fileWriter, it is null-checked
   * everywhere.
   */
  private ResumableFileBackup diskWriter;
  /**
   * Assigned in run before any other method uses it, and disconnected in run's outer finally.
   */
  private VMHostVCenter vmwareConnection;
  /**
   * Only onVMwareEvent sets this to true. backupSpooledVm and backupVmNode reset it, and so does
   * backupWithWriters when it gets a non-null token. Each pass therefore sees only failures raised
   * during that pass.
   */
  private boolean accessFailed;
  
  public VMwareBackupTask(BackupContext ctx)
  {
    context = ctx;
    vmwareConnection = null;
  }
  
  /**
   * Waits for the remote writer first, then the local one. The local backup list is flushed before
   * the local writer is polled. noCopy is passed through so that either wait can abort its writer
   * when VM access fails.
   */
  protected void waitForWriters(boolean noCopy)
  {
    if (fileWriter != null) {
      waitForWriter(fileWriter, noCopy);
    }
    
    if (diskWriter != null) {
      context.localCopy.flush();
      waitForWriter(diskWriter, noCopy);
    }
  }
  
  /**
   * Gives the writer a 2 s head start, then polls once per second until it reports finished or the
   * task is cancelled. The do-while runs at least one poll. An interrupt is swallowed, which
   * clears the thread's interrupt flag, so waiting simply continues.
   */
  protected void waitForWriter(BackupSetContext writer, boolean noCopy) {
    if (writer != null) {
      try {
        Thread.sleep(2000L);
      }
      catch (InterruptedException ex) {}
      
      // Poll until the writer is done, aborting it when VM access has failed
      do
      {
        // The abort is repeated on every poll for as long as both conditions hold. It only happens
        // on per-VM passes, where noCopy comes from a non-null token.
        if ((noCopy) && (accessFailed)) {
          writer.abort();
        }
        try {
          Thread.sleep(1000L);
        }
        catch (InterruptedException ex) {}
      }
      while ((!context.cancelled) && (!writer.isFinished()));
    }
  }
  
  /**
   * Does nothing when cancelled or when there is no list for this destination. Otherwise it walks
   * root with a SourceTreeBackup against the backup set's settings, using verifyCRC and localCopy
   * as given.
   */
  protected void runSourceBackup(BackupRestorer backupRestorer, BackupFileList backupEntries, boolean verifyCRC, SourceTreeNode root, boolean localCopy)
    throws IOException
  {
    if (context.cancelled) {
      return;
    }
    
    if (backupEntries != null) {
      SourceTreeBackup treeBackup = 
        new SourceTreeBackup(backupEntries, backupRestorer, context.eventManager, verifyCRC, root, localCopy);
      
      treeBackup.backupTree(context.backupSet, context.backupSet.getSettings());
    }
  }
  
  /**
   * Runs the remote pass, then the local pass, waiting for both writers after each one. run calls
   * this with a null token for the whole tree, and spoolVmNode calls it with the VM as token. A
   * non-null token clears accessFailed and lets the waits abort writers if access fails during
   * this VM.
   */
  protected void backupWithWriters(SourceTreeBuilder backupRestorer, BackupFileList localBackupList, BackupFileList remoteBackupList, SourceTreeNode root, Object token)
    throws IOException
  {
    boolean remoteCompleted = false;
    boolean remoteSuspended = false;
    
    if (token != null) {
      accessFailed = false;
      remoteSuspended = true;
    }
    
    if (remoteBackupList != null)
    {
      if (fileWriter != null) {
        fileWriter.setToken(token);
        fileWriter.isCompleted();
      }
      
      // Remote pass: no CRC verification, and entries are treated as remote (localCopy false).
      runSourceBackup(backupRestorer, remoteBackupList, false, root, false);
      
      waitForWriters(remoteSuspended);
      
      // If the remote writer reports that a suspension was cleared, the local pass below is not
      // run for this call.
      if ((fileWriter != null) && 
        (fileWriter.clearSuspended())) {
        remoteCompleted = true;
      }
    }
    
    if (localBackupList != null)
    {
      // In that case the local writer is only marked completed. skipQuotaExceededVm reads that
      // state to decide whether to run the VM again.
      if (remoteCompleted)
      {
        if (diskWriter != null) {
          diskWriter.markCompleted();
        }
        
        return;
      }
      
      if (diskWriter != null) {
        diskWriter.setToken(token);
        // Seen paths are reset before the local pass, so resumable checks on this pass start
        // empty.
        diskWriter.clearSeenPaths();
      }
      
      // CRC verification on the local pass is turned off whenever noLocalCopy is set.
      runSourceBackup(backupRestorer, localBackupList, !context.noLocalCopy, root, true);
      
      waitForWriters(remoteSuspended);
    }
  }
  
  /**
   * Backs up one VM node found by run, honouring the quota flags run set earlier. A destination
   * whose quota is exceeded is dropped with a logged reason. spoolVmNode is then repeated while at
   * least one list remains. After each pass, the remote list stays only if
   * fileWriter.clearSuspended() is true, and the local list only if diskWriter.isCompleted() is
   * true. For example, with neither writer present, both lists become null after the first pass
   * and the loop ends.
   */
  protected void skipQuotaExceededVm(SourceTreeBuilder backupRestorer, BackupFileList localBackupList, BackupFileList remoteBackupList, SourceTreeNode vmNode)
    throws IOException
  {
    // Nodes without an entry, and entries whose item is not a VmSource, are left alone.
    if ((vmNode == null) || (vmNode.getEntry() == null)) {
      return;
    }
    
    SourceEntry vmNodeEntry = vmNode.getEntry();
    
    if (!(vmNodeEntry.getItem() instanceof VmSource)) {
      return;
    }
    
    // Built once. It is logged as is for the remote side and wrapped with the local-copy label for
    // the local side.
    String msg = 
      context.messages.getMessage("SKIP_BACKUP_VM", backupRestorer.getDisplayName(vmNode)) + " " + context.messages.getMessage("REASON") + " = \"" + context.messages.getMessage("VM_QUOTA_EXCEEDED") + "\"";
    
    // false selects the remote quota flag, set by run's second loop through
    // setQuotaExceeded(false).
    if ((remoteBackupList != null) && (vmNodeEntry.isQuotaExceeded(false))) {
      remoteBackupList = null;
      logError(msg);
    }
    
    if ((localBackupList != null) && (vmNodeEntry.isQuotaExceeded(true))) {
      localBackupList = null;
      String localCopyStr = context.messages.getMessage("BS_LOCAL_COPY");
      msg = context.messages.getMessage("BS_GENERAL_MSG", localCopyStr, msg);
      logError(msg);
    }
    
    // Processed paths of the local writer are cleared once for this VM, before the retry loop, not
    // on each pass.
    if (diskWriter != null) {
      diskWriter.clearProcessedPaths();
    }
    
    // Repeat the VM backup while a writer asks for another pass
    while (!context.cancelled)
    {
      if ((localBackupList == null) && (remoteBackupList == null)) {
        break;
      }
      
      // Tokens are cleared before each pass; backupWithWriters sets them to the VM again during
      // the pass.
      if (fileWriter != null) {
        fileWriter.setToken(null);
      }
      
      if (diskWriter != null) {
        diskWriter.setToken(null);
      }
      
      spoolVmNode(backupRestorer, localBackupList, remoteBackupList, vmNode, context.backupSet.isRemoveTempFiles());
      
      // A pass is repeated for a destination only when its writer asks for it; otherwise that list
      // is dropped.
      if ((fileWriter == null) || 
        (!fileWriter.clearSuspended())) {
        remoteBackupList = null;
      }
      
      if ((diskWriter == null) || (!diskWriter.isCompleted())) {
        localBackupList = null;
      }
    }
  }
  
  /**
   * Retry loop for one VM. Each attempt re-fetches the VM, rebuilds and loads its node, and runs
   * backupSpooledVm as a temp job into a scratch root. It then spools files with backupVmNode,
   * takes a snapshot and calls backupWithWriters. A failed attempt sets reenter and the loop tries
   * again. The loop ends only on cancellation, when the scratch root has no child list, when the
   * VM can no longer be found after a failure, or after a successful backup. isTempJob here
   * controls whether the VM's temp folder is deleted at the end.
   */
  protected void spoolVmNode(SourceTreeBuilder backupRestorer, BackupFileList localBackupList, BackupFileList remoteBackupList, SourceTreeNode vmNode, boolean isTempJob)
    throws IOException
  {
    SourceEntry vmEntry = vmNode.getSourceNode().getEntry();
    String vmName = vmwareConnection.getDisplayName(vmEntry.getVimPath());
    
    Object token = null;
    boolean reenter = false;
    
    while (!context.cancelled)
    {
      // A fresh root on each attempt, so nodes from a failed attempt are not carried over.
      SourceTreeNode sourceRoot = backupRestorer.createRoot();
      
      // Re-fetches the VM so later steps see its current state. On the first attempt a missing VM
      // is tolerated and the stored item is kept.
      VmSource vm2 = (VmSource)vmwareConnection.findEntity(vmEntry.getItem());
      if (vm2 != null) {
        vmEntry.setItem(vm2);
      }
      else if (reenter) {
        logError(context.messages.getMessage("VMWARE_SPOOLING_FAILED") + " (" + vmName + ")");
        logError(context.messages.getMessage("VMWARE_BACKUP_SKIP", vmName));
        
        return;
      }
      
      new Sleeper().sleep(1000L);
      
      // false and true select the remote and local backup nodes. The entry is marked resumable
      // when that writer has already seen the node's path.
      if (checkWriterAvailable(vmEntry.getBackupNode(false), false)) {
        vmEntry.markResumable(false);
      }
      
      if (checkWriterAvailable(vmEntry.getBackupNode(true), true)) {
        vmEntry.markResumable(true);
      }
      
      SourceTreeNode vmNode2 = backupRestorer.createNode(vmEntry);
      
      String vmBackupStarted = context.messages.getMessage("VMWARE_SPOOLING_FROM", backupRestorer.getDisplayName(vmNode2));
      
      logInfo(vmBackupStarted, true);
      
      backupRestorer.load(vmNode2);
      
      SourceTreeNode sourceRoot2 = backupRestorer.createRoot();
      // Scratch root that receives the nodes processChildren builds from sourceRoot2.
      SourceTreeNode vmNode3 = backupRestorer.createRoot();
      sourceRoot2.addChild(vmNode2);
      
      // isTempJob is true here, so raw and independent disks are filtered and file items get temp
      // paths.
      if (!backupSpooledVm(backupRestorer, localBackupList, remoteBackupList, sourceRoot2, vmNode3, true))
      {
        reenter = true;
      }
      else
      {
        SourceTreeNode[] childNodes = vmNode3.listNodes();
        
        // A null child list skips this VM entirely instead of retrying.
        if (childNodes == null)
        {
          logError(context.messages.getMessage("VMWARE_BACKUP_SKIP", vmName));
          break;
        }
        
        // The prepared nodes move under sourceRoot, which is what the spooling and the writers
        // work on.
        for (SourceTreeNode child : childNodes) {
          sourceRoot.addChild(child);
        }
        
        boolean spooled;
        try
        {
          // An exception while spooling is turned into an "accessFail" event. That logs the
          // failure, sets accessFailed and counts as a failed attempt.
          spooled = backupVmNode(sourceRoot);
        }
        catch (Exception ex) {
          onVMwareEvent(new LogEvent("accessFail", null, vmName, null, null, 
            new String[] { "doBackupVm" }));
          
          spooled = false;
        }
        
        if (!spooled)
        {
          reenter = true;
        }
        else
        {
          if (context.cancelled) {
            break;
          }
          
          // Re-read because setItem above may have replaced the VM object.
          vm2 = (VmSource)vmEntry.getItem();
          vmName = vmwareConnection.getEntityName(vm2);
          
          // A snapshot is only requested when the VM supports snapshots and they are not disabled.
          // If it fails, a warning is logged and the backup goes ahead.
          if ((!vm2.isSnapshotUnsupported()) && (!vm2.isSnapshotDisabled())) {
            try
            {
              String desc = "Snapshot taken for backup " + DATE_FORMAT.format(Calendar.getInstance().getTime());
              VmSource[] vmList = { vm2 };
              vmwareConnection.createSnapshot(vmList, "__snapshot_for_backup__", desc, true, true);
            }
            catch (Exception ex)
            {
              String msg = 
                context.messages.getMessage("VMWARE_BACKUP_VM_TAKE_SNAPSHOT_FAILED") + " " + context.messages.getMessage("VIRTUAL_MACHINE") + " = \"" + vmName + "\"";
              
              logWarningWithError(msg, ex.getMessage());
            }
          }
          
          // If a snapshot was possible but none was taken, a reminder about the VM's power state
          // is logged.
          if ((!vm2.isSnapshotUnsupported()) && (!vm2.isSnapshotTaken())) {
            logInfo(context.messages.getMessage("VM_REMIND_NOT_POWER_ON_VM", vmName), true);
          }
          
          // The VM is passed as token, so accessFailed is reset and the writer waits may abort on
          // access failure.
          backupWithWriters(backupRestorer, localBackupList, remoteBackupList, sourceRoot, vm2);
          
          // Removal only runs when a snapshot was taken; a failure is logged as a warning.
          if (vm2.isSnapshotTaken()) {
            String prevVmName = vmName;
            try
            {
              VmSource[] vmList = { vm2 };
              vmwareConnection.removeSnapshot(vmList, "__snapshot_for_backup__");
            }
            catch (Exception ex)
            {
              String msg = 
                context.messages.getMessage("VMWARE_SNAPSHOT_REMOVE_FAILED") + " " + context.messages.getMessage("VIRTUAL_MACHINE") + " = \"" + prevVmName + "\"";
              
              logWarningWithError(msg, ex.getMessage());
            }
          }
          
          if (isTempJob) {
            deleteObjectFolder(vm2);
          }
          return;
        }
      }
    }
  }
  
  /**
   * Order matters. The writers and the connection are bound first, the counter is started, and the
   * remote threads and local thread are launched. Then comes one whole-tree pass (isTempJob
   * false), followed by quota assignment and per-VM passes. The lists are ended and the sessions
   * closed in a finally, and only then are the threads joined. Temp-folder cleanup and disconnect
   * happen in the outer finally.
   */
  protected void run()
    throws IOException, InterruptedException
  {
    if (context.cancelled) {
      return;
    }
    vmwareConnection = ((VMHostVCenter)BackupContext.getVmHost(context));
    
    diskWriter = ((ResumableFileBackup)context.localBackup);
    fileWriter = ((FileBackupWriter)context.writer);
    
    TsCounter counter = null;
    
    // Returns early when the host lacks the feature; the counter is never created on this path.
    if (!vmwareConnection.isSupported(TsCounter.FEATURE)) {
      logError(context.messages.getMessage("VMWARE_RUNNING_ERROR", vmwareConnection.getHost()));
      vmwareConnection.disconnect();
      
      return;
    }
    
    boolean tempDeleted = false;
    
    try
    {
      SourceTreeBuilder builder = (SourceTreeBuilder)createTaskRequest();
      
      Thread dispatcher = null;
      
      // The counter is stopped in the outer finally, whatever happens after this point.
      counter = TsCounter.create("vCenterTsCounter", vmwareConnection);
      counter.start(TsCounter.MODE);
      vmwareConnection.addListener(this);
      
      String setSpooling = context.messages.getMessage("VMWARE_SPOOLING_SERVER", BackupContext.getVmHost(context).getHost());
      logInfo(setSpooling, true);
      
      SourceTreeNode backupRoot = builder.buildTree();
      
      Object token = null;
      
      // Quotas are read once and used up by the two loops below.
      int localQuota = BackupContext.getVmQuota(context).getLocalQuota();
      int remoteQuota = BackupContext.getVmQuota(context).getRemoteQuota();
      
      // A request-generator thread and a dispatcher thread serve the remote list. There is a short
      // pause after starting them.
      if (context.remote != null) {
        BackupSetDispatcher dispatcherTask = new BackupSetDispatcher(context.eventManager, RequestQueues.requestQueue, context.writer);
        
        context.requestThread = new Thread(context.writer, "RequestGenerator");
        context.requestThread.start();
        
        dispatcher = new Thread(dispatcherTask, "[Thread][BackupSet Dispatcher][" + context.backupSet.getName() + "]");
        dispatcher.start();
        
        Thread.sleep(500L);
      }
      
      if (context.localCopy != null)
      {
        if (!context.noLocalCopy) {
          String localCopyStr = context.messages.getMessage("BS_LOCAL_COPY");
          String localCopyStart = context.messages.getMessage("BS_EXTRA_LOCAL_BEGIN");
          localCopyStart = context.messages.getMessage("BS_GENERAL_MSG", localCopyStr, localCopyStart);
          logInfo(localCopyStart, true);
        }
        
        // The local writer thread starts even when noLocalCopy is set; that flag only changes the
        // messages and CRC checks.
        context.localThread = new Thread(context.localBackup, "BackupToLocal");
        context.localThread.start();
      }
      
      try {
        if (backupRoot != null) {
          deleteTempFolder();
          
          // Whole-tree pass with isTempJob false: VM and disk items are placed in the tree but not
          // spooled. The result is true only if every child was processed and no access failure
          // arrived.
          tempDeleted = backupSpooledVm(builder, context.localCopy, context.remote, backupRoot, backupRoot, false);
        }
        
        // When that pass fails, no VM is backed up, and the temp folder is left in place by the
        // outer finally.
        if (tempDeleted) {
          SourceTreeNode[] virtualMachineNodes = backupRoot.listNodes();
          
          // Spools and backs up whatever the whole-tree pass prepared, with a null token, before
          // any per-VM work starts.
          backupVmNode(backupRoot);
          
          backupWithWriters(builder, context.localCopy, context.remote, backupRoot, null);
          
          Object lastToken = null;
          
          if (virtualMachineNodes != null) {
            // VMs that already have a backup use up the quota first
            for (SourceTreeNode refVMNode : virtualMachineNodes) {
              // First loop: every VM that already has a backup uses one unit of quota for that
              // destination, but never below zero.
              if (context.localCopy != null)
              {
                if (refVMNode.hasBackup(true))
                {
                  if (localQuota > 0) localQuota--;
                }
              }
              if (context.remote != null)
              {
                if (refVMNode.hasBackup(false))
                {
                  if (remoteQuota > 0) { remoteQuota--;
                  }
                }
              }
            }
            // Second loop: each VM without a backup takes a unit if one is left; otherwise it is
            // flagged. Example: local quota 3, VM A has a local backup, and B, C and D do not. A
            // brings the quota to 2, B takes 1, C takes 0, and D is flagged. A quota of 0 flags
            // every VM that has no backup yet.
            for (SourceTreeNode refVMNode : virtualMachineNodes) {
              SourceEntry vmRefEntry = refVMNode.getEntry();
              
              if (context.localCopy != null)
              {
                if (!refVMNode.hasBackup(true))
                {
                  if (localQuota > 0) {
                    localQuota--;
                  }
                  else {
                    vmRefEntry.setQuotaExceeded(true);
                  }
                }
              }
              
              if (context.remote != null)
              {
                if (!refVMNode.hasBackup(false))
                {
                  if (remoteQuota > 0) {
                    remoteQuota--;
                  }
                  else {
                    vmRefEntry.setQuotaExceeded(false);
                  }
                }
              }
            }
            // Per-VM backups run in tree order and stop as soon as the task is cancelled.
            for (SourceTreeNode refVMNode : virtualMachineNodes) {
              if (context.cancelled) {
                break;
              }
              
              skipQuotaExceededVm(builder, context.localCopy, context.remote, refVMNode);
            }
          }
        }
      }
      catch (Exception ex) {
        // The error is printed and rethrown, so the thread joins below are skipped, but the
        // finally still ends the lists.
        ex.printStackTrace();
        throw ex;
      }
      finally {
        // The lists are ended and the sessions closed before the threads are joined below, on both
        // success and failure.
        if (context.remote != null)
        {
          context.remote.markEnd();
          if (context.remoteSession != null) {
            context.remoteSession.close();
          }
        }
        if (context.localCopy != null)
        {
          context.localCopy.markEnd();
          if (context.localSession != null) {
            context.localSession.close();
          }
        }
      }
      // Reached only when the try block did not throw. The dispatcher is joined, the total is set
      // to 100 % and the writer is completed.
      if (context.remote != null) {
        dispatcher.join();
        
        context.eventManager.fireSetTotalPercentEvent(new Integer(100));
        context.writer.complete();
        context.remote.close();
      }
      
      if (context.localCopy != null) {
        // After the local thread ends, the schedule and backup-set folders are created if missing,
        // the copy info and index are written, and the list is closed. Errors here are logged, not
        // thrown.
        context.localThread.join();
        context.eventManager.fireSetTotalLocalCopyPercentEvent(new Integer(100));
        context.localBackup.complete();
        
        File schedDir = new File(context.localPath);
        try
        {
          if (!PathUtil.exists(schedDir)) {
            PathUtil.mkdirs(schedDir, true);
          }
          File bsetDir = BaseBackupFileSystem.getBackupSetFolder(context.localPath, context.backupSet.getID(), context.copyName);
          
          if (!PathUtil.exists(bsetDir)) {
            PathUtil.mkdirs(bsetDir, true);
          }
          LocalCopyInfo.save(context.backupSet, context.localPath);
          
          context.localBackup.writeIndex();
          
          context.localCopy.close();
          
          if (!context.noLocalCopy) {
            String localCopyStr = context.messages.getMessage("BS_LOCAL_COPY");
            String loopCopyEnd = context.messages.getMessage("BS_EXTRA_LOCAL_END");
            loopCopyEnd = context.messages.getMessage("BS_GENERAL_MSG", localCopyStr, loopCopyEnd);
            logInfo(loopCopyEnd, true);
          }
        }
        catch (Exception ex) {
          logError(ex.getMessage());
        }
        finally
        {
          context.localCopy.close();
        }
      }
    } finally {
      // The temp folder is removed only when the whole-tree pass succeeded and the backup set asks
      // for temp-file removal.
      if ((tempDeleted) && (context.backupSet.isRemoveTempFiles())) {
        deleteTempFolder();
      }
      
      if (counter != null) {
        counter.stop();
      }
      
      vmwareConnection.disconnect();
      System.gc();
      System.runFinalization();
    }
  }
  
  protected void onFinish() {}
  
  /**
   * Uses vmwareConnection, so it must run after run has assigned it. run casts the result back to
   * SourceTreeBuilder.
   */
  protected BackupRestorer createTaskRequest()
  {
    SourceTreeBuilder builder = 
      new SourceTreeBuilder(context.messages, context.backupSet, context.eventManager, context.options, 
      context.getSourceFolder(), vmwareConnection);
    
    return builder;
  }
  
  /**
   * Errors while deleting are ignored, so a leftover temp folder does not stop the backup.
   */
  protected void deleteTempFolder() {
    try {
      PathUtil.deleteFolder(BackupContext.getTempFolder(context));
    }
    catch (Exception ex) {}
  }
  
  /**
   * Removes the temp folder of one object, as computed by getObjectPath. Errors are ignored.
   */
  protected void deleteObjectFolder(ManagedEntityConfig selectedItem)
  {
    try
    {
      PathUtil.deleteFolder(getObjectPath(selectedItem));
    }
    catch (Exception ex) {}
  }
  
  /**
   * Temp folder plus one path level. File items use their local name and other items their folder
   * name, so a file item with local name "disk1" gives the temp folder + File.separator + "disk1".
   * A null item returns the temp folder itself.
   */
  protected String getObjectPath(ManagedEntityConfig selectedItem)
  {
    String basePath = BackupContext.getTempFolder(context);
    
    if (selectedItem != null) {
      String parentPath = basePath + File.separator;
      
      if ((selectedItem instanceof FileRestoreItem)) {
        basePath = parentPath + ((FileRestoreItem)selectedItem).getLocalName();
      }
      else {
        basePath = parentPath + selectedItem.getFolderName();
      }
    }
    
    return basePath;
  }
  
  /**
   * Sends one backup-log entry (empty detail, code -1), plus info and local-info events. The
   * server event is added only when fireEvent is true, which every call here passes.
   */
  protected void logInfo(String message, boolean fireEvent)
  {
    BackupLogEntry logEvent = new BackupLogEntry();
    
    logEvent.message = message;
    logEvent.detail = "";
    logEvent.code = -1;
    context.eventManager.fireLogBackupEvent(logEvent);
    
    context.eventManager.fireLogInfoEvent(message);
    context.eventManager.fireLogLocalInfoEvent(message);
    
    if (fireEvent) {
      context.eventManager.fireLogServerInfoEvent(message);
    }
  }
  
  /**
   * Sends warning and local-warning events only; no backup-log entry is written.
   */
  protected void logWarning(String message)
  {
    context.eventManager.fireLogWarnEvent(message);
    context.eventManager.fireLogLocalWarnEvent(message);
  }
  
  /**
   * Appends the error text only when it is non-empty.
   */
  protected void logWarningWithError(String message, String error)
  {
    if ((error != null) && (error.length() > 0)) {
      message = message + " " + context.messages.getMessage("ERROR") + " = \"" + error + "\"";
    }
    
    logWarning(message);
  }
  
  protected void logError(String message)
  {
    context.eventManager.fireLogErrorEvent(message);
    context.eventManager.fireLogLocalErrorEvent(message);
  }
  
  /**
   * Maps host events to log messages by action name. objectName may be null, and snapshotCreate
   * picks its message by that. "accessFail" is the only place accessFailed becomes true. Unknown
   * actions are logged as warnings and "fault" as an error.
   */
  public void onVMwareEvent(LogEvent arg)
  {
    if (arg == null) return;
    
    String action = arg.getAction();
    String vimPath = arg.getPath();
    String objectName = vmwareConnection.getDisplayName(vimPath);
    String message;
    if ("snapshotCreate".equals(action)) {
      message = objectName == null ? 
        context.messages.getMessage("VMWARE_VM_SNAPSHOT_CREATING") : 
        context.messages.getMessage("VMWARE_BACKUP_VM_TAKE_SNAPSHOT_STARTED", objectName);
      
      message = context.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", message);
      
      logInfo(message, true);
    } else if ("snapshotCreateDone".equals(action)) {
      logInfo(context.messages.getMessage("VMWARE_SNAPSHOT_CREATED") + " " + 
        context.messages.getMessage("VIRTUAL_MACHINE") + " = \"" + objectName + "\"", true);
      
    } else if ("snapshotCreateSkip".equals(action)) {
      // The first parameter, if present, is used as the error text.
      String[] params = arg.getParams();
      String errMsg = null;
      if ((params != null) && (params.length > 0)) { errMsg = params[0];
      }
      message = context.messages.getMessage("VMWARE_BACKUP_VM_TAKE_SNAPSHOT_FAILED") + " " + 
        context.messages.getMessage("VIRTUAL_MACHINE") + " = \"" + objectName + "\"";
      
      logWarningWithError(message, errMsg);
    } else if ("snapshotRemove".equals(action)) {
      message = context.messages.getMessage("VMWARE_REMOVING_SNAPSHOT");
      if (objectName != null) {
        message = message + " (" + objectName + ")";
      }
      
      message = context.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", message);
      
      logInfo(message, true);
    } else if ("snapshotRemoveDone".equals(action)) {
      logInfo(context.messages.getMessage("VMWARE_SNAPSHOT_REMOVED") + " " + 
        context.messages.getMessage("VIRTUAL_MACHINE") + " = \"" + objectName + "\"", true);
      
    } else if ("accessFail".equals(action)) {
      logInfo(context.messages.getMessage("VMWARE_ACCESS_FAILED", objectName), true);
      
      accessFailed = true;
    }
    else if ("fault".equals(action)) {
      logError(context.messages.getMessage("UNCLASSIFIED_MSG") + ": " + vmwareConnection.getDisplayName(arg.toString()));
    }
    else {
      logWarning(context.messages.getMessage("UNCLASSIFIED_MSG") + ": " + vmwareConnection.getDisplayName(arg.toString()));
    }
  }
  
  /**
   * Logs the event as an error and cancels the whole task; every loop stops at its next cancelled
   * check.
   */
  public void onFault(LogEvent arg)
  {
    if (arg == null) {
      return;
    }
    
    logError(context.messages.getMessage("UNCLASSIFIED_MSG") + ": " + vmwareConnection.getDisplayName(arg.toString()));
    
    context.cancelled = true;
  }
  
  /**
   * Only logs a warning and always returns null for a non-null event, whatever yesnoCancel is.
   */
  public String onEventWithResult(LogEvent arg, boolean yesnoCancel)
  {
    if (arg == null) return null;
    
    logWarning(context.messages.getMessage("UNCLASSIFIED_MSG") + ": " + vmwareConnection.getDisplayName(arg.toString()));
    
    return null;
  }
  
  /**
   * Moves one child into the output tree under parent. For temp jobs it also prepares the child's
   * files for spooling. It returns false only for a null node or entry, a VM with an invalid UUID,
   * a file source of unknown type, or an exception in the file loop. Skipped disks and items with
   * nothing to spool return true.
   */
  protected boolean processVmDisk(SourceTreeNode vmDisk, SourceTreeNode parent, boolean isTempJob)
  {
    if ((vmDisk == null) || (vmDisk.getEntry() == null)) return false;
    
    SourceEntry srcNode = vmDisk.getEntry();
    
    ManagedEntityConfig item = srcNode.getItem();
    
    if (item == null) {
      return true;
    }
    
    boolean isFileRestoreItem = item instanceof FileRestoreItem;
    
    // Items that are neither file items nor hold files need no spooling.
    if ((!isFileRestoreItem) && (!item.hasFiles())) {
      return true;
    }
    
    boolean isDiskVM = false;
    
    String source = vmwareConnection.getEntityName(item);
    
    if ((item instanceof VmSource)) {
      VmSource vm = (VmSource)item;
      
      if (!vm.isUuidValid(true)) {
        logError(context.messages.getMessage("VMWARE_ERROR_VM_UUID") + " " + 
          context.messages.getMessage("VIRTUAL_MACHINE") + " = \"" + source + "\"" + " " + "UUID" + " = \"" + vm
          .getUuid() + "\"");
        
        return false;
      }
      
      isDiskVM = true;
    }
    else if ((item instanceof VirtualDisk2)) {
      VirtualDisk2 vd = (VirtualDisk2)item;
      VmSource vm = vd.getVm();
      
      // Disk filtering applies to temp jobs only. Raw disks are always excluded, and independent
      // disks only while their VM is powered on.
      if (isTempJob)
      {
        DiskType diskType = vd.getDiskType();
        
        if (diskType == DiskType.RawDisc) {
          logWarning(context.messages.getMessage("VMWARE_RAW_DISK_SKIPPED", source));
          vmDisk.exclude();
          return true;
        }
        if ((diskType == DiskType.IndependentDisc) && (vm.isPoweredOn())) {
          logWarning(context.messages.getMessage("VMWARE_INDEP_DISK_SKIPPED", source));
          vmDisk.exclude();
          return true;
        }
      }
      
      isDiskVM = true;
    }
    
    // Items with a tree key get a node in the output tree. A node that has a parent key is
    // detached from its old tree and attached under that node.
    if (item.getTreeKey() != null) {
      SourceTreeNode parentNode = parent.addNode(item.getTreeKey(), item, false);
      if (item.getParentKey() != null) {
        vmDisk.detach();
        parentNode.attachChild(vmDisk);
      }
    }
    
    // On the whole-tree pass, VMs and disks stop here; their files are handled later by the per-VM
    // temp job.
    if ((!isTempJob) && (isDiskVM)) {
      return true;
    }
    String selectedTempPath = getObjectPath(item);
    
    ArrayList<FileRestoreItem> fileRestoreItems;
    
    if (isFileRestoreItem) {
      fileRestoreItems = new ArrayList<>();
      fileRestoreItems.add((FileRestoreItem)item);
    }
    else {
      fileRestoreItems = item.getFiles();
    }
    
    if (fileRestoreItems == null) {
      return true;
    }
    
    // Cancellation ends the loop but still returns true.
    for (FileRestoreItem restoreItem : fileRestoreItems)
    {
      if (context.cancelled) {
        break;
      }
      
      try
      {
        // Example: object path "T/vm1" and file name "a.vmdk" give "T/vm1" + File.separator +
        // "a.vmdk".
        String targetTempPath = selectedTempPath + File.separator + restoreItem.getFileName();
        
        Object restoreObj = restoreItem.getSource();
        
        if ((restoreObj instanceof BackupFolder))
        {
          // A folder source is read directly, unless it belongs to a VM and is flagged to spool to
          // temp. spoolNodes then copies non-direct items to their temp path.
          if (((item instanceof VmSource)) && (restoreItem.isSpoolToTemp())) {
            restoreItem.setTempPath(targetTempPath);
            restoreItem.setDirectAccess(false);
          }
          else {
            restoreItem.setDirectAccess(true);
          }
          restoreItem.setSelected(true);
          parent.addNode(restoreItem.getNodeKey(), restoreItem, true);
        }
        else if ((restoreObj instanceof String)) {
          restoreItem.setTempPath(targetTempPath);
          restoreItem.setDirectAccess(false);
          restoreItem.setSelected(true);
          parent.addNode(restoreItem.getNodeKey(), restoreItem, true);
        }
        else {
          // Any other source type fails this item, which makes the caller treat the whole pass as
          // failed.
          logError(context.messages.getMessage("VMWARE_SPOOLING_FAILED", "unknownObjectType"));
          return false;
        }
      }
      catch (Exception ex) {
        logError(context.messages.getMessage("VMWARE_SPOOLING_FAILED", ex.getClass().toString()));
        
        return false;
      }
    }
    return true;
  }
  
  /**
   * Depth-first walk of tempParent that hands each usable child to processVmDisk, with parent as
   * the output root. Children whose state is not "normal", or whose item is null, are skipped
   * together with their subtrees. An included but inaccessible child is logged and marked, but
   * does not fail the walk. Any exception, cancellation or processVmDisk failure returns false.
   */
  protected boolean processChildren(SourceTreeNode tempParent, SourceTreeNode parent, boolean isTempJob) {
    if ((tempParent == null) || (parent == null)) return false;
    SourceTreeNode[] children = tempParent.getChildren();
    
    if ((children == null) || (children.length <= 0)) { return true;
    }
    try {
      for (SourceTreeNode node : children)
      {
        if (context.cancelled) {
          return false;
        }
        SourceEntry sourceEntry = node.getEntry();
        
        if (!sourceEntry.getState().equals("normal")) {
          continue;
        }
        
        ManagedEntityConfig item = sourceEntry.getItem();
        
        if (item != null)
        {
          if (node.isIncluded(context.backupSet)) {
            if (!item.isAccessible()) {
              node.markAccessFailed();
              String source = vmwareConnection.getEntityName(item);
              logError(context.messages.getMessage("VMWARE_ACCESS_FAILED", source));
              continue;
            }
            else
            {
              if (!processVmDisk(node, parent, isTempJob))
              {
                return false;
              }
            }
          }
          
          // Only included nodes are walked into.
          if (node.isIncluded(context.backupSet))
          {
            if (!processChildren(node, parent, isTempJob))
              return false;
          }
        }
      }
      return true; } catch (Exception ex) {}
    return false;
  }
  
  /**
   * Turns a stored entry into a BackupNode, or null when it should be ignored. Null entries, full
   * backup files with checksum -2, checksum-pair files and incomplete entries are all dropped.
   */
  protected BackupNode toFileEntry(FileEntry item)
  {
    if (item == null) {
      return null;
    }
    
    boolean isFullBackupFile = (item.isFullBackupFile()) && (item.getCheckSum() == -2L);
    if ((isFullBackupFile) || 
      (item.isChecksumPairFile()) || 
      (!item.isCompleted())) {
      return null;
    }
    
    return new BackupNode(item);
  }
  
  /**
   * Post-order: usable entries listed under node's path are handled recursively first, then node
   * itself is registered on parent as removed. Every descendant is registered on the same parent
   * entry.
   */
  protected void addFiles(SourceEntry parent, BackupFileList backupEntries, BackupNode node, boolean localCopy)
    throws BackupFileSystemOpenException
  {
    if ((node == null) || (parent == null)) {
      return;
    }
    
    BackupFileIterator files = backupEntries.list(node.getFullPath());
    
    while ((files != null) && (files.hasNext()))
    {
      FileEntry backupFile = (FileEntry)files.next();
      
      BackupNode fileEntry = toFileEntry(backupFile);
      
      if (fileEntry != null) {
        addFiles(parent, backupEntries, fileEntry, localCopy);
      }
    }
    
    parent.addRemovedNode(node, localCopy);
  }
  
  /**
   * Merge-joins node's children with the stored entries listed under its backup path, which are
   * expected in the same order by BackupFileKey. Example: children [a, c] and stored [a, b, d]. a
   * matches and is linked. c is after b, so b is removed and c is compared again. c is before d,
   * so c is new. d is left over and removed after the loop. Children that are not comparable, or
   * have no backup node, are neither linked nor walked into.
   */
  protected void walkTree(SourceTreeBuilder backupRestorer, BackupFileList backupEntries, SourceTreeNode node, boolean localCopy, boolean isTempJob)
    throws BackupFileSystemOpenException
  {
    if ((backupEntries == null) || (node == null) || (node.getEntry() == null))
      return;
    SourceEntry nodeEntry = node.getEntry();
    // Scan-skipped nodes are ignored only outside temp jobs.
    if ((!isTempJob) && (nodeEntry.isScanSkipped())) {
      return;
    }
    
    BackupFileIterator backupParent = backupEntries.list(nodeEntry.getBackupPath());
    
    BackupNode backupNode = null;
    
    SourceTreeNode[] children = node.getChildren();
    
    // Merge the sorted source children with the sorted backed-up files
    for (int i = 0; children != null; i++)
    {
      if (i >= children.length) break;
      if (context.cancelled) {
        return;
      }
      SourceTreeNode childNode = children[i];
      SourceEntry childEntry = childNode.getEntry();
      
      if (backupRestorer.isComparable(childNode))
      {
        // Pulls the next usable stored entry, passing over any that toFileEntry rejects.
        while ((backupNode == null) && (backupParent != null) && (backupParent.hasNext())) {
          backupNode = toFileEntry((FileEntry)backupParent.next());
        }
        BackupNode childBackup = backupRestorer.toBackupNode(childNode);
        
        if (childBackup != null) {
          BackupFileKey current = new BackupFileKey("Current", childBackup);
          
          // No stored entry left, or the child sorts first: the child has no backup yet.
          if ((backupNode == null) || (current.compare((BackupFileKey)backupNode.getKey()) < 0)) {
            childEntry.setBackupNode(null, localCopy);
          }
          else {
            int cmp = current.compare((BackupFileKey)backupNode.getKey());
            
            if (cmp > 0) {
              childEntry.setBackupNode(null, localCopy);
              
              addFiles(nodeEntry, backupEntries, backupNode, localCopy);
              
              backupNode = null;
              // The child is compared again with the next stored entry; the null set above is
              // replaced if it matches then.
              i--;
              continue;
            }
            else {
              childEntry.setBackupNode(backupNode, localCopy);
              
              if (checkWriterAvailable(backupNode, localCopy)) {
                childEntry.markResumable(localCopy);
              }
              
              backupNode = null;
            }
          }
          walkTree(backupRestorer, backupEntries, childNode, localCopy, isTempJob);
        }
      }
    }
    
    // A stored entry fetched but not matched is still removed.
    if (backupNode != null) {
      addFiles(nodeEntry, backupEntries, backupNode, localCopy);
    }
    
    // Any stored entries after the last child have no source counterpart and are registered as
    // removed.
    while ((backupParent != null) && (backupParent.hasNext())) {
      BackupNode backupFile = toFileEntry((FileEntry)backupParent.next());
      
      if (backupFile != null)
        addFiles(nodeEntry, backupEntries, backupFile, localCopy);
    }
  }
  
  /**
   * forLocal picks the local writer, otherwise the remote one. The result is false when that
   * writer is null.
   */
  protected boolean checkWriterAvailable(BackupNode backup, boolean forLocal)
  {
    if (!forLocal) {
      if (fileWriter != null) {
        return fileWriter.isSeenPath(backup);
      }
    }
    else if (diskWriter != null) {
      return diskWriter.isSeenPath(backup);
    }
    
    return false;
  }
  
  /**
   * Wraps walkTree with start and completion messages, both prefixed by the local-copy label when
   * showLocalCopy is set. The completion messages are sent from the finally, so they appear even
   * if the walk throws.
   */
  public void scanLocalFiles(SourceTreeBuilder backupRestorer, BackupFileList backupEntries, boolean showLocalCopy, SourceTreeNode root, boolean localCopy, boolean isTempJob)
    throws BackupFileSystemOpenException
  {
    String msg = context.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", 
      context.messages.getMessage("BS_START_READ_LOCAL_FILES"));
    if (showLocalCopy) {
      msg = context.messages.getMessage("BS_GENERAL_MSG", 
        context.messages.getMessage("BS_LOCAL_COPY"), msg);
    }
    
    BackupLogEntry logEvent = new BackupLogEntry();
    
    logEvent.message = msg;
    logEvent.detail = "";
    logEvent.code = -1;
    context.eventManager.fireLogBackupEvent(logEvent);
    
    context.eventManager.fireLogInfoEvent(msg);
    try
    {
      walkTree(backupRestorer, backupEntries, root, localCopy, isTempJob);
    }
    finally {
      msg = 
        context.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", 
        context.messages.getMessage("BS_START_READ_LOCAL_FILES"));
      
      msg = context.messages.getMessage("BS_GENERAL_MSG", msg, context.messages.getMessage("BS_COMPLETE"));
      if (showLocalCopy) {
        msg = context.messages.getMessage("BS_GENERAL_MSG", 
          context.messages.getMessage("BS_LOCAL_COPY"), msg);
      }
      context.eventManager.fireLogInfoEvent(msg);
      context.eventManager.fireLogLocalInfoEvent(msg);
      
      logEvent = new BackupLogEntry();
      
      logEvent.message = msg;
      logEvent.detail = "";
      logEvent.code = -1;
      context.eventManager.fireLogBackupEvent(logEvent);
    }
  }
  
  /**
   * Spools every non-direct file item under parent that is included, not skipped and not removed.
   * Other items are walked into; file items are not. A failed spool marks the node and logs it,
   * but does not itself set accessFailed.
   */
  protected void spoolNodes(SourceTreeNode parent)
    throws IOException
  {
    if (parent == null) return;
    SourceTreeNode[] children = parent.getChildren();
    
    if ((children == null) || (children.length <= 0)) { return;
    }
    for (SourceTreeNode child : children)
    {
      if (context.cancelled) {
        return;
      }
      
      if ((child.isIncluded(context.backupSet)) && (!child.isSkipped()) && (!child.isRemoved())) {
        ManagedEntityConfig item = child.getEntry().getItem();
        
        if ((item instanceof FileRestoreItem)) {
          FileRestoreItem fileItem = (FileRestoreItem)item;
          
          if (!fileItem.isDirectAccess()) {
            String source = vmwareConnection.getEntityName(fileItem);
            String fileBackupStarted = context.messages.getMessage("VMWARE_SPOOLING_FILE", source);
            
            logInfo(fileBackupStarted, true);
            
            if (!fileItem.spool())
            {
              logError(context.messages.getMessage("VMWARE_ACCESS_FAILED", source));
              child.markAccessFailed();
            }
          }
        }
        else {
          spoolNodes(child);
        }
      }
    }
  }
  
  /**
   * Clears accessFailed, builds the output tree through processChildren, and counts the pass as
   * ready only if no access failure arrived. When ready, the remote list is merged and then the
   * local one. Temp jobs start the merge at the scratch root's start node.
   */
  public boolean backupSpooledVm(SourceTreeBuilder backupRestorer, BackupFileList localBackupList, BackupFileList remoteBackupList, SourceTreeNode root, SourceTreeNode vmTempNode, boolean isTempJob)
    throws BackupFileSystemOpenException
  {
    accessFailed = false;
    
    boolean allReady = (processChildren(root, vmTempNode, isTempJob)) && (!accessFailed);
    
    if (allReady)
    {
      SourceTreeNode startRoot = vmTempNode;
      
      if (isTempJob) {
        startRoot = vmTempNode.getStartNode();
      }
      
      if (remoteBackupList != null) {
        scanLocalFiles(backupRestorer, remoteBackupList, false, startRoot, 
          false, isTempJob);
      }
      
      if (localBackupList != null) {
        scanLocalFiles(backupRestorer, localBackupList, !context.noLocalCopy, 
          startRoot, true, isTempJob);
      }
    }
    
    return allReady;
  }
  
  /**
   * Returns false only when an access failure is reported through the event handler while
   * spooling.
   */
  protected boolean backupVmNode(SourceTreeNode vmTempNode)
    throws IOException
  {
    accessFailed = false;
    
    spoolNodes(vmTempNode);
    
    if (accessFailed) {
      return false;
    }
    return true;
  }
}
