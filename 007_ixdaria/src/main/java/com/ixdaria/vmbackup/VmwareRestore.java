package com.ixdaria.vmbackup;

import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.afc.util.Sleeper;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.NoHost;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/** Runs VMware restore processes and provides methods used to invoke restore of objects and files. */
public class VmwareRestore implements BackupEventListener, EntityObserver {
  /** <code>RestoreContext</code> object that holds paths and configuration for this restore. */
  private final RestoreContext context;

  /** User choice for overwriting an existing data store file. */
  private int replaceChoice;

  /** User choice for resolving a VM config conflict. */
  private int reconfigChoice;

  /** User choice for resolving an object restore conflict. */
  private int overwriteChoice;

  /** User choice for renaming an object to avoid a restore conflict. */
  private int renameChoice;

  /** Source of the data being restored. */
  private RestoreContext fileSource;

  /** Connection used for access to the VMware host. */
  private VMHostVCenter vmwareConnection;

  /** Flag passed on when checking restored objects. */
  private boolean restoreFlag;

  /** Determines when to cleanup left over temp directories. */
  private boolean tempCleanup;

  /** Last login error; login is asked again while it is unset or an invalid login. */
  private Exception lastError;

  /** Path separator used by the VMware host. */
  private String pathSeparator;

  /**
   * Creates a new <code>VmwareRestore</code> object for running an entire VMware restore.
   *
   * @param context <code>RestoreContext</code> object for this restore.
   * @param source <code>RestoreContext</code> object for the source of the data being restored.
   */
  public VmwareRestore(RestoreContext context, RestoreContext source) {
    // All choices start at -1 (pending), so the first conflict of each kind always prompts.
    this.context = context;
    this.replaceChoice = -1;
    this.reconfigChoice = -1;
    this.overwriteChoice = -1;
    this.renameChoice = -1;
    this.restoreFlag = true;
    this.tempCleanup = true;
    this.pathSeparator = "/";
    this.fileSource = source;
  }

  /**
   * Restore VMware objects and their files.
   *
   * @param cmd {@link RestoreCommand} that selects the files to be restored.
   * @param mode not used here.
   * @param fullDates not used here.
   * @throws RestoreException if the restore is stopped by the user.
   */
  protected void runRestore(RestoreCommand cmd, String mode, Collection fullDates) throws RestoreException {
    // Reset at the start of each run so a later run starts from the same state.
    restoreFlag = true;
    tempCleanup = true;

    ClusterDescriptor cluster = context.job.settings.getCluster();
    if (cluster != null) {
      String name = cluster.getName();
      context.job.status.setTarget(name);
    }
    context.job.running = true;
    context.job.restoreType = 2;

    if (context.job.interrupted) {
      throw new RestoreException(context.job.messages.getMessage("USER_INTERRUPTED"));
    }

    cmd.setSeparator('/');
    context.job.tempPath = context.job.settings.getTempDir().getAbsolutePath();

    // Returning here happens before the try block. No temp cleanup or close runs for a missing
    // connection.
    vmwareConnection = (VMHostVCenter) fileSource.getConnection();
    if (vmwareConnection == null) {
      return;
    }

    RestoreLocation destination = null;
    String downloadDestination = null;
    // The original location leaves both targets null, which selects restoreObjects. A non-empty
    // download path wins over a new host location.
    if (context.location != null && !context.location.original) {
      if (context.location.downloadPath != null && !"".equals(context.location.downloadPath)) {
        downloadDestination = context.location.downloadPath;
      } else {
        destination = context.location;
      }
    }

    TsCounter counter = null;
    // Only restores that write to the host are limited by the host counter. Downloads skip both
    // the check and the counter.
    if (downloadDestination == null && !vmwareConnection.isWithinLimit(TsCounter.MAX_COUNT)) {
      String errorMessage = context.job.messages.getMessage("VMWARE_RUNNING_ERROR", vmwareConnection.getHostName());
      logError(errorMessage);
      if (tempCleanup) {
        PathUtil.deleteDir(context.job.tempPath);
      }
      vmwareConnection.close();
      return;
    }

    try {
      if (downloadDestination == null) {
        counter = TsCounter.create("vCenterTsCounter", vmwareConnection);
        counter.acquire(TsCounter.COUNT);
      }
      vmwareConnection.setListener(this);
      // Read before any path splitting in restoreVmFiles and downloadVmFiles. Until then the
      // constructor default "/" applies.
      pathSeparator = vmwareConnection.getPathSeparator();

      ArrayList restoreObjects = new ArrayList();
      collectFiles(cmd, restoreObjects);

      if (downloadDestination != null) {
        downloadVmFiles(restoreObjects, downloadDestination);
      } else if (destination != null) {
        restoreVmFiles(restoreObjects, destination);
      } else {
        restoreObjects(restoreObjects);
      }
    } catch (RestoreException e) {
      throw e;
    } catch (Exception e) {
      return;
    } finally {
      if (tempCleanup) {
        PathUtil.deleteDir(context.job.tempPath);
      }
      // The counter is released before its state is reset, and only when this run created it.
      if (counter != null) {
        counter.release();
        vmwareConnection.resetCounter();
      }
      // The connection is closed on every path that entered the try block, so this object cannot
      // be run again on it.
      vmwareConnection.close();
    }
  }

  /**
   * Ask the user a resolution for a conflicting VM.
   *
   * @param vm name of the VM in question.
   * @return 0 - don't replace, 1 - replace, 2 - replace all, 3 - skip, 4 - skip all, -1 - selection pending
   */
  private int askReplaceVm(String vm) {
    String title = context.job.messages.getMessage("VMWARE_CONFIRM_REPLACE_VM_TITLE");
    String message1 = context.job.messages.getMessage("VMWARE_CONFIRM_VM_EXIST", vm);
    String option1 = context.job.messages.getMessage("VMWARE_REPLACE_VM");
    return context.job.showDialog(2, title, "", message1, option1);
  }

  /**
   * Asks the user whether an existing VM should be reconfigured.
   *
   * @param machineUuid path of the VM shown in the title.
   * @param machineName name of the VM to warn of.
   * @return 0 - don't replace, 1 - replace, 2 - replace all, 3 - skip, 4 - skip all, -1 - selection pending.
   */
  private int askReconfigVm(String machineUuid, String machineName) {
    String title = context.job.messages.getMessage("VMWARE_CONFIRM_TITLE", machineUuid);
    String message1 = " ";
    String option1 = context.job.messages.getMessage("VMWARE_CONFIRM_RECONFIG", machineName);
    return context.job.showDialog(2, title, "", message1, option1);
  }

  /**
   * Ask the user to resolve an item that already exists.
   *
   * @param vmName name or path shown in the title.
   * @param itemName name of the item that exists.
   * @return 0 - don't replace, 1 - replace, 2 - replace all, 3 - skip, 4 - skip all, -1 - selection pending.
   */
  private int askOverwriteFile(String vmName, String itemName) {
    String title = context.job.messages.getMessage("VMWARE_CONFIRM_TITLE", vmName);
    String message1 = " ";
    String option1 = context.job.messages.getMessage("VMWARE_CONFIRM_OVERWRITE", itemName);
    return context.job.showDialog(2, title, "", message1, option1);
  }

  /**
   * Asks the user to rename a conflicting item instead of overwriting it.
   *
   * @param vmName name of the object owning the conflicting item.
   * @param itemName existing name of the item.
   * @param renamedItem new name for the item to avoid a conflict.
   * @return 0 - don't replace, 1 - replace, 2 - replace all, 3 - skip, 4 - skip all, -1 - selection pending.
   */
  private int askRenameFile(String vmName, String itemName, String renamedItem) {
    String title = context.job.messages.getMessage("VMWARE_CONFIRM_TITLE", vmName);
    String message1 = " ";
    String option = context.job.messages.getMessage("VMWARE_CONFIRM_RENAME", itemName, renamedItem);
    return context.job.showDialog(2, title, "", message1, option);
  }

  /**
   * Check if the object needs to be replaced.
   *
   * @param machineUuid path of the VM shown in the title.
   * @param vmName name of the VM to warn of.
   * @return <code>true</code> if user chooses to replace; <code>false</code> otherwise.
   */
  private boolean shouldReplace(String machineUuid, String vmName) {
    // Only 1 and 2 mean reconfigure. After a sticky 4, every call returns false without asking
    // again.
    if (4 != reconfigChoice && 2 != reconfigChoice) {
      reconfigChoice = askReconfigVm(machineUuid, vmName);
    }
    return 1 == reconfigChoice || 2 == reconfigChoice;
  }

  /**
   * Logs an event reported by the host.
   *
   * @param event new event to log.
   */
  public void onEvent(LogEvent event) {
    if (event != null) {
      String msgid = event.getType();
      String object = vmwareConnection.toDisplayName(event.getObject());
      String previous = vmwareConnection.toDisplayName(event.getOldName());
      String current = vmwareConnection.toDisplayName(event.getNewName());

      if ("rename".equals(msgid)) {
        logLine(context.job.messages.getMessage("VMWARE_RENAME", object, previous, current));
      } else if ("create".equals(msgid)) {
        String details = context.job.messages.getMessage("VMWARE_CREATE", object);
        logLine(context.job.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", details));
      } else if ("accessFail".equals(msgid)) {
        logError(context.job.messages.getMessage("VMWARE_ACCESS_FAILED", object));
        // Marks the job interrupted, so the next interrupt check in any loop throws
        // USER_INTERRUPTED.
        context.job.interrupted = true;
      } else {
        logInfo(context.job.messages.getMessage("UNCLASSIFIED_MSG") + ": "
            + vmwareConnection.toDisplayName(event.toString()));
      }
    }
  }

  /**
   * Logs an error reported by the host.
   *
   * @param event event to log when error occurs.
   */
  public void onError(LogEvent event) {
    if (event != null) {
      Exception error = event.getException();
      String failedItem = vmwareConnection.toDisplayName(event.getObject());

      // Failed logins and missing hosts are only logged. Type "missing" is logged as info, and any
      // other error interrupts the job.
      if (error instanceof InvalidLogin) {
        logLine(context.job.messages.getMessage("VMWARE_LOGIN_FAILED", failedItem));
      } else if (error instanceof NoHost) {
        logInfo(context.job.messages.getMessage("VMWARE_RESTORE_NOHOST", failedItem));
      } else {
        String details = context.job.messages.getMessage("UNCLASSIFIED_MSG") + ": "
            + vmwareConnection.toDisplayName(event.toString());
        if ("missing".equals(event.getType())) {
          logInfo(details);
        } else {
          context.job.interrupted = true;
          logError(details);
        }
      }
    }
  }

  /**
   * Resolve a conflicting object according to overwrite settings.
   *
   * @param event log event containing error details.
   * @param renamable <code>true</code> if the object in question can be renamed; <code>false</code> otherwise.
   * @return the resolution applied to the conflicting object.
   */
  public String resolveConflict(LogEvent event, boolean renamable) {
    if (event == null) {
      return null;
    }
    String objectName = vmwareConnection.toDisplayName(event.getObject());
    String previous = vmwareConnection.toDisplayName(event.getOldName());
    String current = vmwareConnection.toDisplayName(event.getNewName());
    String resolution = null;

    // Answers 2 and 4 are sticky, so only the first conflict prompts. After "skip all", every
    // later conflict returns "skip" (or asks about renaming) without asking again.
    if (4 != overwriteChoice && 2 != overwriteChoice) {
      overwriteChoice = askOverwriteFile(objectName, previous);
    }

    if (1 == overwriteChoice || 2 == overwriteChoice) {
      resolution = "overwrite";
    } else if (3 == overwriteChoice || 4 == overwriteChoice) {
      // A skip answer on a renamable object is turned into a rename question, which is asked with
      // the proposed free name.
      if (!renamable) {
        logLine(context.job.messages.getMessage("VMWARE_RESTORE_SKIP", objectName));
        return "skip";
      } else {
        if (4 != renameChoice && 2 != renameChoice) {
          renameChoice = askRenameFile(objectName, previous, current);
        }
        if (1 == renameChoice || 2 == renameChoice) {
          resolution = "rename";
        } else if (3 == renameChoice || 4 == renameChoice) {
          logLine(context.job.messages.getMessage("VMWARE_RESTORE_SKIP", objectName));
          return "skip";
        }
      }
    }
    // An answer of 0 or a pending -1 leaves no resolution. That interrupts the whole job, and null
    // is returned.
    if (resolution == null || resolution.length() == 0) {
      context.job.interrupted = true;
      return null;
    }
    return resolution;
  }

  /**
   * Logs a message to the restore process.
   *
   * @param msg additional message to write to the log.
   */
  private void logInfo(String msg) {
    context.job.log.info(msg);
  }

  /**
   * Log an error.
   *
   * @param error description of the error taking place.
   */
  private void logError(String error) {
    context.job.log.error(error);
  }

  /**
   * Log an error with a detail string.
   *
   * @param error description of the error taking place.
   * @param detail details to be added to the error message.
   */
  protected void logWithDetail(String error, String detail) {
    // An empty or null detail is omitted. For example, error "X" with detail "noFiles" becomes X,
    // then the resource text for ERROR, then = "noFiles" in quotes.
    if (detail != null && detail.length() > 0) {
      error += " " + context.resources.getMessage("ERROR") + " = \"" + detail + "\"";
    }
    logError(error);
  }

  /**
   * Log a message.
   *
   * @param msg additional message to write to the log.
   */
  private void logLine(String msg) {
    // Written both as a log message and as a progress line with empty detail and progress -1.
    context.job.log.message(msg);
    logLineDetail(msg, "");
  }

  /**
   * Log a message with detail.
   *
   * @param msg additional message to write to the log.
   * @param detail additional detail to provide.
   */
  private void logLineDetail(String msg, String detail) {
    log(msg, detail, -1);
  }

  /**
   * Writes a progress message to the restore log.
   *
   * @param string message to place in the log.
   * @param detail information to report to the user.
   * @param progressValue value representing progress on a specific process.
   */
  private void log(String string, String detail, int progressValue) {
    context.job.log.progress(string, detail, progressValue);
  }

  /**
   * Scans through the files of the restore command and collects all files to be restored.
   *
   * @param cmd {@link RestoreCommand} object.
   * @param files variable to store the files being restored.
   * @throws RestoreException if the restore is stopped by the user.
   */
  protected void collectFiles(RestoreCommand cmd, ArrayList files) throws RestoreException {
    FileGroup group = null;

    // The loop keeps going while the command may still yield records or tasks are still running.
    // It only ends once the command is finished and drained and no task is active.
    while (!(cmd.isFinished() && cmd.isEmpty()) || context.job.tasks.getActiveCount() > 0) {
      // Wait for threads to finish before proceeding
      if (context.job.interrupted) {
        throw new RestoreException(context.job.messages.getMessage("USER_INTERRUPTED"));
      }

      // An empty queue is polled every 500 ms rather than ended, because more records can still
      // arrive.
      if (cmd.isEmpty()) {
        new Sleeper().sleep(500);
        continue;
      }

      FileRecord file = cmd.next();
      if (DebugFlags.debug) {
        System.out.println("[RestoreFilesCmd.restoreFiles]" + file.getPath());
      }

      boolean add = true;

      // A directory opens a new group, and the files that follow attach to the most recent group.
      // Records must therefore arrive with each directory before its files.
      if (file.isDirectory()) {
        for (Iterator iter = files.iterator(); iter.hasNext();) {
          FileGroup testGroup = (FileGroup) iter.next();
          if (file.getPath().equals(testGroup.getPath())) {
            add = false;
            break;
          }
        }
        if (!add) {
          continue;
        }

        String name = file.getName();
        // Directories without a name are dropped. Files that follow still attach to the previous
        // group.
        if (name == null || name.length() == 0) {
          continue;
        }
        group = new FileGroup(this, name, file.getPath());
        group.setSelected(true);
        files.add(group);
        continue;
      }

      String fileName = null;
      fileName = file.getName();
      if (!file.isFile() || fileName == null || fileName.length() == 0) {
        continue;
      }

      // A file seen before any directory has no VM to belong to. It is logged as
      // "fileWithoutOwner" and dropped.
      if (group == null) {
        logWithDetail(context.job.messages.getMessage("VMWARE_RESTORE_ERROR", file.getPath()), "fileWithoutOwner");
        continue;
      }

      group.setSelected(true);
      FileEntry data = new FileEntry(this, file, fileName, vmwareConnection);
      group.addFile(data);
    }
  }

  /**
   * Processes and creates a list of objects to be restored.
   *
   * @param restoreObjects collection of objects to be restored.
   */
  public void restoreObjects(ArrayList restoreObjects) {
    // Any Throwable, including an interrupt thrown from restoreNode, is printed and stops the
    // remaining top-level nodes.
    RestoreNode root = new RestoreNode(this);
    root.build(restoreObjects);

    try {
      RestoreNode[] nodeList = root.getChildren();
      if (nodeList == null) {
        return;
      }

      for (RestoreNode node : nodeList) {
        restoreNode(node);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Renames an object as a replacement.
   *
   * @param entity object to rename.
   * @param newName new name to apply to the object.
   */
  private void renameObject(ManagedEntityConfig entity, String newName) {
    String oldName = entity.getDisplayName();
    vmwareConnection.renameVm(entity, newName);
    logLine(context.job.messages.getMessage("VMWARE_RENAME", vmwareConnection.getVmPath(entity),
        vmwareConnection.toDisplayName(oldName), vmwareConnection.toDisplayName(newName)));
  }

  /**
   * Runs the post restore task for a path.
   *
   * @param destinationPath path the files were restored to.
   * @return <code>true</code> if the post restore succeeds; <code>false</code> otherwise.
   */
  private boolean postRestore(String destinationPath) {
    // The task is handed to the job's task runner, and its success is read right after the run
    // call returns.
    PostRestoreTask postRestore = new PostRestoreTask(context.job, destinationPath);
    context.job.tasks.run(postRestore, "[PostRestoreVMwareWsTask] " + destinationPath);
    return postRestore.isSuccessful();
  }

  /**
   * Reports the progress of running host tasks until the host is idle.
   *
   * @throws RestoreException if the restore is stopped by the user.
   */
  private void reportProgressUntilDone() throws RestoreException {
    // Polls each task once a second until the whole host is idle. A negative task id means no task
    // is left.
    while (!vmwareConnection.isIdle()) {
      int taskId = vmwareConnection.nextTaskId();
      if (taskId < 0) {
        break;
      }

      String progressMessage = vmwareConnection.getTaskName(taskId);

      while (true) {
        if (context.job.interrupted) {
          throw new RestoreException(context.job.messages.getMessage("USER_INTERRUPTED"));
        }

        int progressVal = vmwareConnection.getTaskProgress(taskId);
        log(context.job.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
            context.job.messages.getMessage(context.job.progressKey)), progressMessage, progressVal);

        if (vmwareConnection.isIdle()) {
          break;
        }
        new Sleeper().sleep(1000);
      }
    }
  }

  /**
   * Reports the progress of each remaining host task until it completes, then clears the tasks.
   *
   * @throws RestoreException if the restore is stopped by the user.
   */
  private void waitForProgress() throws RestoreException {
    while (true) {
      int currentTaskId = vmwareConnection.nextTaskId();
      if (currentTaskId < 0) {
        break;
      }

      String progressMessage = vmwareConnection.getTaskName(currentTaskId);

      while (true) {
        if (context.job.interrupted) {
          throw new RestoreException(context.job.messages.getMessage("USER_INTERRUPTED"));
        }

        int progressVal = vmwareConnection.getTaskProgress(currentTaskId);
        log(context.job.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
            context.job.messages.getMessage(context.job.progressKey)), progressMessage, progressVal);
        // Unlike the idle check above, each task is polled until it reports 100 or more. The task
        // list is then cleared for the next VM.
        if (progressVal >= 100) {
          break;
        }
        new Sleeper().sleep(1000);
      }
    }
    vmwareConnection.clearTasks();
  }

  /**
   * Downloads a file from the backup destination into the specified local directory.
   *
   * @param destPath path on the local file system to download the file into.
   * @param newName name to save the file as (may be <code>null</code>).
   * @param file <code>FileRecord</code> object referencing the file.
   * @return <code>File</code> object that has been downloaded; <code>null</code> if it was unable to be downloaded.
   */
  private File downloadFile(String destPath, String newName, FileRecord file) {
    try {
      File restoreSource = FileRestorer.getSourceFile(file.getPath(), context.job.source, context.job.tempPath);

      String restoreAs = null;
      // A null name keeps the name of the fetched source file. The destination folder is created
      // before the move.
      if (newName != null) {
        restoreAs = newName;
      } else {
        restoreAs = restoreSource.getName();
      }
      File localDir = new File(destPath, "");
      File destination = new File(localDir, restoreAs);
      PathUtil.mkdirs(localDir);
      PathUtil.move(restoreSource, destination);

      String destFolder = localDir.getAbsolutePath();
      // Any failure in fetching, moving, restoring or the post restore step returns null instead
      // of throwing.
      FileRestorer fileRestore = fileSource.createRestorer(file, destination, destFolder, null, null);
      fileRestore.setAlias((String) null);
      fileRestore.restore();
      if (!postRestore(destFolder)) {
        return null;
      }
      return destination;
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Uploads a file to a specific location on a data store within the VMware host.
   *
   * @param destDir name of the data store path to store files in.
   * @param newName name to store the file as (may be <code>null</code>).
   * @param file the file existing in the backup destination.
   * @param vm <code>VmSource</code> object representing the VM that the file belongs to.
   * @param overwrite <code>true</code> if the file should be rewritten with the new volume paths before uploading;
   *        <code>false</code> otherwise.
   * @param oldVolumes List of volume paths to be replaced.
   * @param newVolumes List of replacement volume paths.
   * @return <code>true</code> if the file was successfully uploaded or skipped; <code>false</code> otherwise.
   */
  private boolean uploadFile(String destDir, String newName, FileRecord file, VmSource vm, boolean overwrite,
      ArrayList oldVolumes, ArrayList newVolumes) {
    boolean uploadGood = true;

    try {
      String folderName = destDir;
      // Exactly one trailing separator is stripped before mkdirs, then re-added before baseName is
      // appended. For example, "ds/vm/" becomes "ds/vm" for mkdirs and "ds/vm/disk.vmdk" for the
      // existence check.
      String delimiter = PathUtil.getSeparator(folderName);
      if (folderName.endsWith(delimiter)) {
        folderName = folderName.substring(0, folderName.length() - 1);
      }

      vmwareConnection.mkdirs(folderName);

      File localFile = new File(file.getPath());
      String baseName;
      if (newName != null) {
        baseName = newName;
      } else {
        baseName = localFile.getName();
      }

      File remoteFile;
      // ESX and vCenter hosts get a file object from the restore source. Any other host type
      // writes through a plain local File.
      switch (vmwareConnection.getHostType()) {
      case ESX:
      case VCENTER:
        remoteFile = fileSource.createFile(PathUtil.normalize(folderName), baseName);
        break;
      default:
        remoteFile = new File(folderName, baseName);
      }

      if (!folderName.endsWith(delimiter)) {
        folderName += delimiter;
      }
      folderName = folderName + baseName;

      try {
        // Sticky answers 2 (replace all) and 4 (skip all) stop further prompts. A skip returns
        // true, so the caller treats a skipped file as a success and goes on with the next one.
        if (vmwareConnection.exists(folderName, true)) {
          if (4 != replaceChoice && 2 != replaceChoice) {
            replaceChoice = askOverwriteFile(folderName, baseName);
          }

          if (3 == replaceChoice || 4 == replaceChoice) {
            return true;
          } else if (0 == replaceChoice) {
            throw new RestoreException(context.job.messages.getMessage("USER_INTERRUPTED"));
          }
        }
      } catch (RestoreException re) {
        context.job.interrupted = true;
        return false;
      } catch (Exception e) {
        // do nothing and it would overwrite
      }

      // Only calls that pass equal-sized replacement lists rewrite the config. The file is
      // downloaded to tempPath, rewritten into a ".bak" sibling (for example "tmp/vm1.vmx" to
      // "tmp/vm1.vmx.bak"), and that copy is streamed to the host instead of being restored
      // directly.
      if (overwrite && oldVolumes != null && newVolumes != null && oldVolumes.size() == newVolumes.size()) {
        File restoreSource = downloadFile(context.job.tempPath, baseName, file);
        if (restoreSource == null) {
          return false;
        }

        String restoreDir = restoreSource.getAbsolutePath();
        String repaired = restoreDir + ".bak";
        vm.rewriteConfig(restoreDir, repaired, oldVolumes, newVolumes);
        OutputStream outputStream = vmwareConnection.getOutputStream(folderName, 0);
        InputStream inputStream = new FileInputStream(repaired);
        try {
          try {
            byte[] buf = new byte[4096];
            int nRead = -1;

            // Copied in 4096-byte chunks. A read or write failure, or a failure closing either
            // stream, makes the method return false.
            while ((nRead = inputStream.read(buf)) > 0) {
              outputStream.write(buf, 0, nRead);
            }
          } catch (Exception e) {
            uploadGood = false;
          }
        } finally {
          try {
            if (outputStream != null) {
              outputStream.close();
            }
            if (inputStream != null) {
              inputStream.close();
            }
          } catch (IOException ie) {
            uploadGood = false;
          }
        }
        return uploadGood;
      } else {
        // get file time
        Date time = FileRestorer.getModifiedDate(file);

        // Without a rewrite, the file is restored straight to the host path and keeps the modified
        // time from the backup.
        FileRestorer fileRestorer =
            fileSource.createRestorer(file, remoteFile, folderName, time.getTime(), vmwareConnection);
        fileRestorer.restore();

        if (!postRestore(folderName)) {
          return false;
        }
        return true;
      }
    } catch (Exception ex) {
      logInfo(context.job.messages.getMessage("VMWARE_ACCESS_FAILED", vmwareConnection.toDisplayName(newName)));
    }

    return false;
  }

  /**
   * Restores a host profile.
   *
   * @param folder <code>HostProfileFolderNode</code> object representing the host profile objects being restored.
   * @param children <code>ArrayList</code> of <code>FileEntry</code> objects associated with the folder.
   * @return <code>true</code> if the restore of the host profile folder was successful; <code>false</code> otherwise.
   * @throws RestoreException if the restore is stopped by the user.
   */
  private boolean restoreFileContents(HostProfileFolderNode folder, ArrayList children) throws RestoreException {
    if (folder == null) {
      return false;
    }
    // An empty file list counts as success. Per-file read failures are ignored, so this returns
    // true once the loop ends.
    if (children == null || children.size() == 0) {
      return true;
    }

    for (Iterator iter = children.iterator(); iter.hasNext();) {
      FileEntry fileEntry = (FileEntry) iter.next();
      if (context.job.interrupted) {
        throw new RestoreException(context.job.messages.getMessage("USER_INTERRUPTED"));
      }

      try {
        String fileName = fileEntry.getName();
        File downloadedFile = downloadFile(context.job.tempPath, fileName, fileEntry.getRecord());
        if (downloadedFile != null) {
          DataInputStream in = null;
          String profileContent = "";

          in = new DataInputStream(new FileInputStream(downloadedFile.getCanonicalPath()));
          BufferedReader br = new BufferedReader(new InputStreamReader(in));
          String strLine;
          // Lines are joined without line breaks. A file with no text adds no profile.
          while ((strLine = br.readLine()) != null) {
            profileContent += strLine;
          }
          in.close();
          if (profileContent.length() > 0) {
            folder.addProfile(fileName, profileContent);
          }
        }
      } catch (Exception e) {
      }
    }

    return true;
  }

  /**
   * Restores the files of a VM to the VMware host.
   *
   * @param vm <code>VmSource</code> object representing the VM to be restored.
   * @param children <code>ArrayList</code> of <code>FileEntry</code> objects associated with the VM.
   * @return <code>true</code> if the restore of the VM was successful; <code>false</code> otherwise.
   * @throws RestoreException if the restore is stopped by the user.
   */
  private boolean restoreVirtualMachine(VmSource vm, ArrayList children) throws RestoreException {
    if (vm == null) {
      return false;
    }

    VirtualMachine vwsEntity = null;
    ManagedEntity entity = null;
    // existsAs is 0 when the VM is found on the host, 1 when an existing entity conflicts, 2 when
    // only the vmx file is on the datastore, and -1 when the path is free. A failed lookup leaves
    // -1, so the VM is treated as free.
    int existsAs = -1;
    try {
      entity = vm.findEntity();

      if (entity != null) {
        existsAs = 0;
        vwsEntity = (VirtualMachine) entity;
      } else if (vm.hasExistingEntity()) {
        existsAs = 1;
      } else if (vmwareConnection.exists(vm.getVmxPath(), true)) {
        existsAs = 2;
      }
    } catch (Exception e) {
    }

    String path = vmwareConnection.getVmPath(vm);
    String name = vmwareConnection.toDisplayName(vm.getName2());

    if (existsAs >= 0) { // if given vm path is not free
      // This answer is kept on the job rather than on this object. A "replace all" or "skip all"
      // therefore carries over to every VM this job restores.
      if (4 != context.job.replaceVmChoice && 2 != context.job.replaceVmChoice) {
        context.job.replaceVmChoice = askReplaceVm(path);
      }

      // On skip, the files are never uploaded. The return value only tells restoreNode whether to
      // go on checking or reconfiguring the existing VM.
      if (3 == context.job.replaceVmChoice || 4 == context.job.replaceVmChoice) {
        logLineDetail(context.job.skipMessage, path);
        if (existsAs == 1) {
          return false;
        }

        if (vm.hasEntity()) {
          if (vwsEntity == null || vm.matchesEntity(vwsEntity)) {
            return false;
          }
        }

        return shouldReplace(path, name);
      } else if (0 == context.job.replaceVmChoice) { // Cancel
        throw new RestoreException(context.job.messages.getMessage("USER_INTERRUPTED"));
      } else {
        if (existsAs == 1) {
          vm.resolveConflicts();
        }

        // A running VM is powered off before it is unregistered. If power-off fails, the whole VM
        // is skipped, so files are never written over a running machine.
        if (vwsEntity != null) {
          if (vmwareConnection.isPoweredOn(vwsEntity)) {
            try {
              String msg = context.job.messages.getMessage("VM_POWERING_OFF_VM", path);
              logLine(context.job.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", msg));
              vmwareConnection.powerOff(vwsEntity);
            } catch (Exception e) {
              String msg = context.job.messages.getMessage("VMWARE_VM_AUTO_SHUTDOWN_GUEST_FAILED", path);

              String msg2 = e.getMessage();

              msg = context.job.messages.getMessage("MSG_WITH_REASON", msg, msg2);
              logError(msg);
              logLineDetail(msg, "");

              logInfo(context.job.messages.getMessage("BS_GENERAL_MSG", context.job.skipMessage, path));
              logLineDetail(context.job.skipMessage, path);
              return false;
            }
          }

          try {
            // remove VM from host
            if (vmwareConnection.getHostType().hasInventory()) {
              logLine(context.job.messages.getMessage("VM_REMOVE_FROM_INVENTORY", path));
              vmwareConnection.unregisterVm(vwsEntity);
            }
          } catch (ConfigException ce) {
            logError(context.job.messages.getMessage(context.job.unregisterFailedKey, path,
                "(error: " + ce.getMessage() + ")"));
            logLineDetail(context.job.messages.getMessage("VMWARE_REREGIST_VM_AGAINST_HYPERVISOR_FAILED"), "");
            return false;
          }
        }
      }
    }

    // process vm content files
    if (children != null && children.size() > 0) {
      for (Iterator iter = children.iterator(); iter.hasNext();) {
        FileEntry entry = (FileEntry) iter.next();
        if (context.job.interrupted) {
          throw new RestoreException(context.job.messages.getMessage("USER_INTERRUPTED"));
        }

        // The first failed upload ends this VM. The remaining files are not tried.
        if (!uploadFile(entry.getFolder(), entry.getName(), entry.getRecord(), vm, false, null, null)) {
          logWithDetail(context.job.messages.getMessage("VMWARE_RESTORE_ERROR", path), "uploadFileFail");
          return false;
        }

        // wait and report progress until done
        reportProgressUntilDone();
      }

      // wait until all task are done
      waitForProgress();
    }
    return true;
  }

  /**
   * Resolves the conflict and determines if it is required to skip or resolve via renaming.
   *
   * @param entity object in conflict.
   * @param renamable <code>true</code> if the object in question can be renamed; <code>false</code> otherwise.
   * @return <code>true</code> if the conflict has been resolved; <code>false</code> otherwise.
   */
  private boolean resolveObject(ManagedEntityConfig entity, boolean renamable) {
    // The proposed new name comes from the host's next free name, and a rename is applied only
    // when renaming is allowed.
    String oldName = entity.getDisplayName();
    String newName = vmwareConnection.nextFreeName(oldName);

    String resolution = resolveConflict(new LogEvent(null, null, vmwareConnection.getVmPath(entity),
        oldName, newName, null), renamable);

    if ("rename".equals(resolution)) {
      if (renamable) {
        renameObject(entity, newName);
      }
    } else if ("overwrite".equals(resolution)) {
      // Overwrite first removes the conflicting object. If that fails, the object is reported and
      // not restored.
      if (!entity.resolveConflicts()) {
        logWithDetail(context.job.messages.getMessage("VMWARE_RESTORE_ERROR", vmwareConnection.getVmPath(entity)),
            "removeConflictFail");
        return false;
      }
    } else {
      return false;
    }
    return true;
  }

  /**
   * Asks for login details and restores the object until it succeeds or the user stops.
   *
   * @param entity <code>ComputeResourceNode</code> object to be restored.
   * @return <code>true</code> if the object is successfully restored; <code>false</code> otherwise.
   */
  private boolean restoreDirectory(ComputeResourceNode entity) {
    String[] result = null;
    // Asks for credentials again while lastError is unset or an InvalidLogin. An empty result
    // means the user stopped, and any other error ends the loop.
    while (true) {
      result = RestoreContext.askLogin(fileSource, vmwareConnection.getVmPath(entity));
      if (result.length == 0) {
        logLine(context.job.messages.getMessage("RESTORE_STOP_BY_USER"));
        return false;
      }
      entity.setCredentials(result[0], result[1]);
      if (entity.isValid()) {
        vmwareConnection.refresh();
        return true;
      }
      if (!(lastError == null || lastError instanceof InvalidLogin)) {
        break;
      }
    }
    lastError = null;
    return false;
  }

  /**
   * Restores a single <code>RestoreNode</code> node and all its descendants.
   *
   * @param parent <code>RestoreNode</code> node to begin the recursive restore process with.
   * @throws RestoreException if the restore is stopped by the user.
   */
  private void restoreNode(RestoreNode parent) throws RestoreException {
    if (parent == null) {
      return;
    }

    // Checked once per node during the recursion. The exception unwinds every level up to
    // restoreObjects, which catches it and stops the remaining nodes.
    if (context.job.interrupted) {
      throw new RestoreException(context.job.messages.getMessage("USER_INTERRUPTED"));
    }

    ManagedEntityConfig entity = null;
    ManagedEntity vwsEntity = null;
    boolean proceed = true;
    boolean logged = false;

    if (parent.hasEntity()) {
      entity = parent.getEntity(vmwareConnection);
    }

    if (entity != null) {
      if (entity instanceof HostProfileFolderNode) {
        proceed = restoreFileContents((HostProfileFolderNode) entity, parent.getFiles());
      } else if (entity instanceof VmSource) {
        EntityLink datacenter = ((VmSource) entity).getDatacenterRef();
        EntityLink host = ((VmSource) entity).getHostRef();
        // Both the datacenter and the host must resolve on the target. Otherwise the node and all
        // its children are skipped.
        if (datacenter.getEntity() == null) {
          String path = "\"" + datacenter.getPath() + "\"";
          String msg = context.job.messages.getMessage("OBJECT_NOT_FOUND", path);
          logWithDetail(context.job.messages.getMessage("VMWARE_RESTORE_ERROR",
              vmwareConnection.getVmPath(entity)), msg);
          return;
        } else if (host.getEntity() == null) {
          String path = vmwareConnection.getEntityPath(host.getPath(), datacenter.getEntity());
          String msg = context.job.messages.getMessage("VMWARE_RESTORE_VM_NOHOST", path);
          logWithDetail(context.job.messages.getMessage("VMWARE_RESTORE_ERROR",
              vmwareConnection.getVmPath(entity)), msg);
          return;
        }
        proceed = restoreVirtualMachine((VmSource) entity, parent.getFiles());
      } else if (entity instanceof FolderNode && ((FolderNode) entity).isShowHidden()) {
        proceed = false;
        logged = true;
      }

      boolean exportable = !entity.isReadOnly() && entity.canExport();

      if (proceed) {
        // findEntity also runs for a VM, so vwsEntity is set for an existing VM and the create
        // block below is skipped. VM conflicts were already settled in restoreVirtualMachine.
        if ((vwsEntity = entity.findEntity()) != null && !(entity instanceof VmSource)) {
          if (entity.matchesEntity(vwsEntity)) {
            if (!vmwareConnection.isEntityAccessible(vwsEntity)) {
              logged = true;
              logLine(context.job.messages.getMessage("OBJECT_ALREADY_EXISTS",
                  "\"" + vmwareConnection.getVmPath(entity) + "\""));
            }
          } else if (!entity.canExport()) {
            // Objects that cannot be exported are never renamed. They can only be overwritten, or
            // left in place after asking whether to reconfigure.
            if (entity.hasExistingEntity()) {
              if (!resolveObject(entity, false)) {
                logWithDetail(context.job.messages.getMessage("VMWARE_RESTORE_ERROR",
                    vmwareConnection.getVmPath(entity)), "removeConflictFail");
                return;
              }
            } else if (!(entity.hasEntity())) {
              if (!shouldReplace(vmwareConnection.getVmPath(entity), entity.getName2())) {
                proceed = false;
              }
            }
          } else {
            String oldName = entity.getDisplayName();
            String newName = vmwareConnection.nextFreeName(oldName);

            // Renaming is offered only when the object is writable and exportable. A rename clears
            // vwsEntity so the object is created again under its old name below.
            String resolution = resolveConflict(new LogEvent(null, null,
                vmwareConnection.getVmPath(entity), oldName, newName, null), exportable);
            if ("rename".equals(resolution)) {
              renameObject(entity, newName);
              vwsEntity = null;
            } else if (!"overwrite".equals(resolution)) {
              proceed = false;
              logged = true;
            }
          }
        }
      }

      // The create path runs only when no host object is left to reuse. ComputeResourceNode needs
      // working credentials before it can be validated.
      if (proceed && vwsEntity == null) {
        if (entity.canExport()) {
          logLine(context.job.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
              context.job.messages.getMessage("BS_RESTORE_FILE") + " ("
                  + vmwareConnection.getVmPath(entity) + ")"));
          logged = true;

          if (entity.hasExistingEntity()) {
            if (!resolveObject(entity, exportable)) {
              logWithDetail(context.job.messages.getMessage("VMWARE_RESTORE_ERROR",
                  vmwareConnection.getVmPath(entity)), "removeConflictFail");
              return;
            }
          }

          if (entity instanceof ComputeResourceNode) {
            if (!restoreDirectory((ComputeResourceNode) entity)) {
              logError(context.job.messages.getMessage("VMWARE_RESTORE_ERROR",
                  vmwareConnection.getVmPath(entity)));
              return;
            }
          } else if (!entity.isValid()) {
            logError(context.job.messages.getMessage("VMWARE_RESTORE_ERROR", vmwareConnection.getVmPath(entity)));
            return;
          }

        } else {
          logError(context.job.messages.getMessage("OBJECT_NOT_FOUND",
              "\"" + vmwareConnection.getVmPath(entity) + "\""));
          return;
        }
      }
    }

    // Children are restored after their parent exists on the host, and before the parent's final
    // check. That check can depend on the objects restored inside it.
    RestoreNode[] children = parent.getChildren();
    if (children != null) {

      for (RestoreNode node : children) {
        restoreNode(node);
      }
    }

    // An object that already matches its host entity is not checked again. An unmatched existing
    // entity is checked with selection forced to true.
    if (proceed && entity != null) {
      if (entity.isAllValid()) {
        if (!logged) {
          logLine(context.job.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
              context.job.messages.getMessage("BS_RESTORE_FILE") + " ("
                  + vmwareConnection.getVmPath(entity) + ")"));
          logged = true;
        }

        boolean checkResult = true;

        if (vwsEntity != null) {
          if (!entity.matchesEntity(vwsEntity)) {
            checkResult = entity.checkEntity(vwsEntity, true, restoreFlag);
          }
        } else {
          checkResult = entity.checkEntity(entity.getManagedEntity(), entity.isSelected(),
              restoreFlag);
        }

        if (!checkResult) {
          logError(context.job.messages.getMessage("VMWARE_RESTORE_ERROR",
              vmwareConnection.getVmPath(entity)));
        }
      } else {
        logWithDetail(context.job.messages.getMessage("VMWARE_RESTORE_ERROR",
            vmwareConnection.getVmPath(entity)), "referenced object is missing");
      }
    }

    // Every node with an entity that logged nothing above gets one skip line, so each object
    // appears in the log exactly once.
    if (!logged && entity != null) {
      logLine(context.job.messages.getMessage("VMWARE_RESTORE_SKIP",
          vmwareConnection.getVmPath(entity)));
    }
  }

  /**
   * Restores a VM to a new location specified by the user.
   *
   * @param restoreObjects collection of objects to be restored.
   * @param destination location to restore the VM files to.
   */
  private void restoreVmFiles(ArrayList restoreObjects, RestoreLocation destination) {
    try {
      RestoreDestination dest = null;
      // Only a RestoreDestination carries folder, host, pool and datastore. Anything else leaves
      // dest null, and each VM is logged as "noRestoreLocation".
      if (destination instanceof RestoreDestination) {
        dest = (RestoreDestination) destination;
      }

      for (Iterator objectIter = restoreObjects.iterator(); objectIter.hasNext();) {
        FileGroup group = (FileGroup) objectIter.next();

        if (context.job.interrupted) {
          throw new RestoreException(context.job.messages.getMessage("USER_INTERRUPTED"));
        }

        ManagedEntityConfig entity = group.getEntity(vmwareConnection);
        if (entity instanceof VmSource) {
          VmSource vmEntity = (VmSource) entity;
          ArrayList children = group.getFiles();

          if (children == null || children.size() == 0) {
            logWithDetail(context.job.messages.getMessage("VMWARE_RESTORE_ERROR",
                vmwareConnection.getVmPath(entity)), "noFiles");
            continue;
          }

          if (dest == null) {
            logWithDetail(context.job.messages.getMessage("VMWARE_RESTORE_ERROR",
                vmwareConnection.getVmPath(entity)), "noRestoreLocation");
            continue;
          }

          VMLocationResult result =
              vmwareConnection.validateVmLocation(dest.getFolder(), dest.getHost(), dest.getResourcePool(),
                  dest.getDatastore(), vmEntity.isTemplate2());
          if (result != VMLocationResult.Valid) {
            logWithDetail(context.job.messages.getMessage("VMWARE_RESTORE_ERROR",
                vmwareConnection.getVmPath(entity)), result.toString());
            continue;
          }

          String configPath = vmwareConnection.toConfigPath(dest.getFolder());
          String vmPath = vmEntity.getVmxPath();
          // The vmx path must contain pathSeparator. For example, "ds1/vm1/vm1.vmx" becomes
          // "ds1/vm1" and then "ds1/vm1/" once the separator is re-added. Without a separator,
          // substring throws, and the outer catch ends the loop for all remaining VMs.
          vmPath = vmPath.substring(0, vmPath.lastIndexOf(pathSeparator));
          vmPath = vmwareConnection.toDatastorePath(vmPath);

          if (!vmPath.endsWith(pathSeparator)) {
            vmPath += pathSeparator;
          }

          String newVmPath = vmwareConnection.toDisplayName(vmEntity.moveTo(
              configPath, dest.getHost(), dest.getResourcePool(), dest.getDatastore()));
          if (newVmPath == null) {
            logWithDetail(context.job.messages.getMessage("VMWARE_RESTORE_ERROR",
                vmwareConnection.getVmPath(entity)), "invalidRestoreLocation");
            continue;
          }

          String newVolumePath = vmwareConnection.getDatastoreVmPath(configPath,
              (Datastore) dest.getDatastore());
          newVolumePath = vmwareConnection.toDatastorePath(newVolumePath);

          if (!newVolumePath.endsWith(pathSeparator)) {
            newVolumePath += pathSeparator;
          }

          // Index 0 of each list maps the old VM folder to the new datastore folder. The pairs
          // added below map single outside files to names relative to the new folder, for example
          // "u/d.vmdk".
          ArrayList oldVolumes = new ArrayList();
          ArrayList newVolumes = new ArrayList();
          oldVolumes.add(vmwareConnection.normalizePath(vmPath));
          newVolumes.add(vmwareConnection.normalizePath(newVolumePath));

          for (Iterator pathIter = children.iterator(); pathIter.hasNext();) {
            FileEntry fileEntry = (FileEntry) pathIter.next();
            String targetPath = fileEntry.getFolder();
            String targetName = fileEntry.getName();

            // Files outside the VM folder are the ones whose paths the rewritten config must
            // change. Each one adds a pair at the same index in oldVolumes and newVolumes, so both
            // lists stay the same length, which uploadFile requires before it rewrites anything.
            if (!targetPath.startsWith(vmPath)) {
              boolean find = false;
              for (Iterator testIter = children.iterator(); testIter.hasNext();) {
                FileEntry entry = (FileEntry) testIter.next();
                if (entry.getName().equals(targetName) && !entry.getFolder().equals(targetPath)) {
                  find = true;
                  break;
                }
              }
              String targetNewPath = "";
              // files with the same name from different folders get their own sub folder
              if (find) {
                targetNewPath = fileEntry.getUniqueFolder();
                if (!targetNewPath.endsWith(pathSeparator)) {
                  targetNewPath += pathSeparator;
                }
                fileEntry.setRelativePath(targetNewPath);
              }

              if (!targetPath.endsWith(pathSeparator)) {
                targetPath += pathSeparator;
              }
              targetPath += targetName;
              oldVolumes.add(vmwareConnection.normalizePath(targetPath));
              targetName = targetNewPath + targetName;
              newVolumes.add(targetName);
            }
          }

          boolean error = false;

          for (Iterator fileIter = children.iterator(); fileIter.hasNext();) {
            FileEntry fileEntry = (FileEntry) fileIter.next();
            if (context.job.interrupted) {
              throw new RestoreException(context.job.messages.getMessage("USER_INTERRUPTED"));
            }

            String targetPath = newVolumePath;
            targetPath += fileEntry.getRelativePath();

            String targetName = fileEntry.getName();

            // Only config files are rewritten with the new volume paths. Other files are restored
            // unchanged.
            boolean overwrite = vmEntity.isConfigFile(targetName);
            if (!uploadFile(targetPath, targetName, fileEntry.getRecord(), vmEntity, overwrite, oldVolumes,
                newVolumes)) {
              error = true;
              logWithDetail(context.job.messages.getMessage("VMWARE_RESTORE_ERROR", newVmPath), "upLoadFileFail");
              // The first failed upload ends this VM, but the tasks already started are still
              // waited on below.
              break;
            }

            // wait and report progress until done
            reportProgressUntilDone();
          }

          // wait until all task are done
          waitForProgress();

          if (!error) {
            // Built in advance and logged only when the final check fails.
            String msg = context.job.messages.getMessage("VMWARE_RESTORE_ERROR", newVmPath);
            logLine(context.job.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
                context.job.messages.getMessage("BS_RESTORE_FILE") + " (" + newVmPath + ")"));
            boolean validItem = entity.isValid();
            if (validItem) {
              validItem = entity.checkEntity(entity.getManagedEntity(), entity.isSelected(),
                  restoreFlag);
            }
            if (!validItem) {
              logError(msg);
            }
          }

        }
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Downloads the files of the VMs into a local folder.
   *
   * @param restoreObjects collection of objects to be restored.
   * @param downloadDestination local folder to download the files to.
   */
  private void downloadVmFiles(ArrayList restoreObjects, String downloadDestination) {
    try {
      for (Iterator iter = restoreObjects.iterator(); iter.hasNext();) {
        FileGroup group = (FileGroup) iter.next();

        if (context.job.interrupted) {
          throw new RestoreException(context.job.messages.getMessage("USER_INTERRUPTED"));
        }

        ManagedEntityConfig entity = group.getEntity(vmwareConnection);
        if (entity instanceof VmSource) {
          VmSource vmEntity = (VmSource) entity;
          ArrayList children = group.getFiles();

          if (children == null || children.size() == 0) {
            logWithDetail(context.job.messages.getMessage("VMWARE_RESTORE_ERROR",
                vmwareConnection.getVmPath(entity)), "noFiles");
            continue;
          }

          if (downloadDestination == null) {
            logWithDetail(context.job.messages.getMessage("VMWARE_RESTORE_ERROR",
                vmwareConnection.getVmPath(entity)), "noRestoreLocation");
            continue;
          }

          String newVmPath = vmwareConnection.getVmPath(entity);
          String vmPath = vmEntity.getVmxPath();
          // Same folder derivation as in restoreVmFiles. Here it only decides which files get a
          // unique relative sub folder; no volume lists are built.
          vmPath = vmPath.substring(0, vmPath.lastIndexOf(pathSeparator));
          vmPath = vmwareConnection.toDatastorePath(vmPath);

          if (!vmPath.endsWith(pathSeparator)) {
            vmPath += pathSeparator;
          }

          for (Iterator pathIter = children.iterator(); pathIter.hasNext();) {
            FileEntry fileEntry = (FileEntry) pathIter.next();
            String targetPath = fileEntry.getFolder();
            String targetName = fileEntry.getName();

            if (!targetPath.startsWith(vmPath)) {
              boolean find = false;
              for (Iterator testIter = children.iterator(); testIter.hasNext();) {
                FileEntry entry = (FileEntry) testIter.next();
                if (entry.getName().equals(targetName) && !entry.getFolder().equals(targetPath)) {
                  find = true;
                  break;
                }
              }
              String targetNewPath = "";
              if (find) {
                targetNewPath = fileEntry.getUniqueFolder();
                if (!targetNewPath.endsWith(pathSeparator)) {
                  targetNewPath += pathSeparator;
                }
                fileEntry.setRelativePath(targetNewPath);
              }
            }
          }

          // download each file into a folder named after its VM
          for (Iterator fileIter = children.iterator(); fileIter.hasNext();) {
            FileEntry fileEntry = (FileEntry) fileIter.next();
            if (context.job.interrupted) {
              throw new RestoreException(context.job.messages.getMessage("USER_INTERRUPTED"));
            }

            // The local target is download folder + VM name + relative path. For example, "out" +
            // "/" + "vm1" + "/" + "u/" gives "out/vm1/u/". The host separator is used for the
            // local path too.
            String targetLocation = downloadDestination;
            if (!targetLocation.endsWith(pathSeparator)) {
              targetLocation += pathSeparator;
            }

            targetLocation += fileEntry.getVmName();
            targetLocation += pathSeparator;
            targetLocation += fileEntry.getRelativePath();

            String targetName = fileEntry.getName();

            File downloadedFile = downloadFile(targetLocation, targetName, fileEntry.getRecord());
            // The first failed download ends this VM. Later VMs are still processed.
            if (downloadedFile == null) {
              logWithDetail(context.job.messages.getMessage("VMWARE_RESTORE_ERROR", newVmPath), "downloadFileFail");
              break;
            }
          }

        }
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }
}
