package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.vmbackup.HttpFileInputStream;
import com.ixdaria.vmbackup.SshSession;
import com.jscape.inet.ssh.SshException;
import com.vmware.vim25.FileFault;
import com.vmware.vim25.FileInfo;
import com.vmware.vim25.FileQuery;
import com.vmware.vim25.FileQueryFlags;
import com.vmware.vim25.FolderFileQuery;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.InsufficientResourcesFault;
import com.vmware.vim25.InvalidName;
import com.vmware.vim25.InvalidPowerState;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.NotSupported;
import com.vmware.vim25.RestrictedVersion;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.SnapshotFault;
import com.vmware.vim25.TaskInProgress;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.ToolsUnavailable;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.VmConfigFault;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.FileManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostDatastoreBrowser;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.StringTokenizer;

/**
 * Reaches the host two ways: vSphere API calls (datastore browser, file manager, tasks) are tried
 * first, and an SSH session to the host shell is the fallback. The SSH path is used when the API
 * gives no answer or refuses a call with RestrictedVersion.
 */
class VMHostVSphere
  extends VMHost
{
  /**
   * Shared wait object for task polling and snapshot retry pauses. It is also handed to the host
   * helper.
   */
  private SignalGate signalGate = new SignalGate();
  private SshSession sshSession;
  private VsphereHostHelper hostHelper;
  private HostDatastoreBrowserSearchSpec searchSpec;

  VMHostVSphere(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, BackupSetEvent paramBackupSetEvent, VmType paramVmType)
  {
    super(paramString1, paramString2, paramString3, paramString4, paramString5, paramBackupSetEvent, paramVmType);

    // Spec used by getModificationTime and getFileSize. It asks for size, modification time, owner
    // and type so each FileInfo carries those fields. exists() passes null instead, because it
    // only compares names.
    this.searchSpec = new HostDatastoreBrowserSearchSpec();
    FileQueryFlags localFileQueryFlags = new FileQueryFlags();
    localFileQueryFlags.setFileSize(true);
    localFileQueryFlags.setModification(true);
    localFileQueryFlags.setFileOwner(true);
    localFileQueryFlags.setFileType(true);

    this.searchSpec.setDetails(localFileQueryFlags);

    // A folder query plus a plain file query, so the search returns both folders and files.
    FileQuery[] arrayOfFileQuery = { new FolderFileQuery(), new FileQuery() };

    this.searchSpec.setQuery(arrayOfFileQuery);

    this.searchSpec.setSearchCaseInsensitive(true);
    this.searchSpec.setSortFoldersFirst(true);

    String[] arrayOfString = { "*.*" };

    this.searchSpec.setMatchPattern(arrayOfString); }

  @Override
  protected void initInstance() throws VmHostException { super.initInstance();

    this.hostLabel += "(SSH:" + this.sshPort + ")";
    try
    {
      ManagedEntity[] hosts = this.navigator.searchManagedEntities("HostSystem");

      if (hosts != null) {
        for (ManagedEntity entity : hosts) {
          HostSystem hostSystem = (HostSystem)entity;
          // Any one host in maintenance mode aborts initialization, even if other hosts are not.
          if (!hostSystem.getRuntime().isInMaintenanceMode()) continue; throw new VmDownloadException("VmWare host \"" + this.host + "\" is running in Maintenance mode.");
        }

      }

      this.sshSession = new SshSession(this.host, this.sshPort, this.user, this.password);

      // Only ESX and ESXi are accepted. Any other type fails initialization after the SSH session
      // is already open.
      if (this.vmType == VmType.VM_ESX) {
        this.hostHelper = VsphereHostHelper.createEsx(this.sshSession, this.signalGate, this.hostLabel);
      } else if (this.vmType == VmType.VM_ESXI) {
        this.hostHelper = VsphereHostHelper.createEsxi(this.sshSession, this.signalGate, this.hostLabel);
      } else {
        throw new VmHostException("[VMHostVSphere.initInstance] Wrong VMHost type '" + this.vmType.toString() + "'");
      }
    } catch (RemoteException e) {
      // A RemoteException from the inventory search is reported as a login failure, without its
      // cause attached.
      throw new VmHostException("[VMHostVSphere.initInstance] Login failed.");
    } catch (SshException e) {
      VmHostException localVmHostException = new VmHostException(e.getMessage());
      localVmHostException.initCause(e);
      throw localVmHostException;
    }
  }

  @Override
  public void close() throws IOException
  {
    // The finally block closes the SSH session even when super.close() throws. If both throw, the
    // SSH exception replaces the earlier one.
    try
    {
      super.close();
    } finally {
      try {
        this.sshSession.close();
      } catch (SshException e) {
        IOException localIOException2 = new IOException("[VMHostVSphere.close] Unable to close SSH connection");
        localIOException2.initCause(e);
        throw localIOException2;
      }
    }
  }

  @Override
  public long getModificationTime(String paramString) {
    String str1 = toDatastorePath(paramString);

    Datastore ds = findDatastore(str1);

    if (ds != null) {
      HostDatastoreBrowser browser = ds.getBrowser();
      try {
        Task task = browser.searchDatastore_Task(toDatastorePath(FileOps.getParent(paramString)), this.searchSpec);

        waitForTask(task);
        TaskInfo info = task.getTaskInfo();
        Object result = info.getResult();
        if ((result instanceof HostDatastoreBrowserSearchResults)) {
          FileInfo[] files = ((HostDatastoreBrowserSearchResults)result).getFile();
          for (FileInfo file : files)
            if (file.getPath().equals(FileOps.getName(str1))) {
              return file.getModification().getTimeInMillis();
            }
        }
      }
      catch (Exception ex) {
        ex.getMessage();
      }

    }

    // Fall back to the host shell when the datastore browser gives no answer.
    String str2 = toHostPath(paramString);
    try
    {
      // stat prints seconds, so a reply of "1500" becomes 1500000 ms.
      String output = runSshCommand("stat -c %Y " + shellQuote(str2));
      if (output == null) {
        return 0L;
      }

      String time = output.trim();
      // Blank, null or non-numeric output all give 0, and download() then leaves the local time
      // unset.
      return ("".equals(time)) ? 0L : Long.parseLong(time) * 1000L;
    } catch (VmHostException e) {
      return 0L;
    }
    catch (NumberFormatException e2) {
      return 0L;
    }
  }

  @Override
  public void setModificationTime(String paramString, long paramLong)
  {
  }

  @Override
  public InputStream openStream(String paramString)
    throws IOException
  {
    String str1 = toDatastorePath(paramString);

    Datastore ds = findDatastore(str1);
    if (ds == null) {
      throw new VmHostException("[VMHostVSphere.openStream] No datastore found for " + paramString);
    }
    Datacenter dc = getDatacenter(ds);

    String str2 = ds.getName();
    String str3 = dc.getName();

    String[] arrayOfString = StringUtil.split(str1.substring(str1.indexOf(" ") + 1), "/");
    for (int i = 0; i < arrayOfString.length; ++i) {
      arrayOfString[i] = URLEncoder.encode(arrayOfString[i], "UTF-8").replace("+", "%20");
    }
    String str4 = StringUtil.join(arrayOfString, "/");

    HttpURLConnection httpURLConnection = openConnection("https://" + this.host + ":" + this.port + "/folder/" + str4 + "?" + "dcPath=" + URLEncoder.encode(str3, "UTF-8") + "&dsName=" + URLEncoder.encode(str2, "UTF-8"));

    try {
      return new HttpFileInputStream(httpURLConnection, httpURLConnection.getInputStream(), null);
    } catch (IOException e) {
      httpURLConnection.disconnect();
      throw e;
    }
  }

  @Override
  public void download(String paramString1, String paramString2)
    throws IOException
  {
    InputStream is = openStream(toHostPath(paramString1));
    try
    {
      OutputStream os = RestoreOutputStream.open(paramString2);
      try {
        int len;
        byte[] bb = new byte[65536];

        while ((len = is.read(bb)) != -1)
          os.write(bb, 0, len);
      }
      finally
      {
        os.close();
      }
    } finally {
      is.close();
    }

    long last = getModificationTime(paramString1);
    if (last != 0L)
      FileOps.setLastModified(new File(paramString2), last);
  }

  @Override
  public boolean exists(String paramString) throws IOException
  {
    String str1 = toDatastorePath(paramString);

    Datastore ds = findDatastore(str1);

    if (ds != null) {
      HostDatastoreBrowser browser = ds.getBrowser();
      try {
        Task task = browser.searchDatastore_Task(toDatastorePath(FileOps.getParent(paramString)), null);

        waitForTask(task);
        TaskInfo info = task.getTaskInfo();
        Object result = info.getResult();
        if ((result instanceof HostDatastoreBrowserSearchResults))
        {
          FileInfo[] files = ((HostDatastoreBrowserSearchResults)result).getFile();
          for (FileInfo file : files) {
            if (file.getPath().equals(FileOps.getName(paramString)))
              return true;
          }
          return false;
        }
      }
      catch (Exception ex) {
        ex.getMessage();
      }
    }

    String str2 = toHostPath(paramString);

    String output = runSshCommand("ls --color=never " + shellQuote(str2));

    if (output == null) {
      throw new VmHostException("Error during verifying existness of " + paramString);
    }

    // Any output without this text, including other error messages, counts as existing.
    return output.indexOf("No such file or directory") < 0;
  }

  @Override
  public boolean createDirectory(String paramString)
    throws IOException
  {
    if ((paramString == null) || (exists(paramString)))
      return false;
    String str1 = toDatastorePath(paramString);

    Datastore ds = findDatastore(str1);

    if (ds != null) {
      Datacenter dc = getDatacenter(ds);
      if (dc != null) {
        FileManager fileManager = this.serviceInstance.getFileManager();
        if (fileManager != null) {
          try {
            fileManager.makeDirectory(str1, dc, true);
            return true;
          } catch (Exception ex) {
            ex.getMessage();
          }
        }
      }
    }

    String str2 = FileOps.getParent(paramString);

    createDirectory(str2);

    return createDirectoryViaSsh(paramString);
  }

  public boolean createDirectoryViaSsh(String paramString)
    throws IOException
  {
    String str1 = toHostPath(paramString);
    runSshCommand("mkdir -p " + shellQuote(str1));

    if (!exists(paramString)) {
      throw new VmHostException("Failed to create folder via ssh (9404): " + paramString);
    }

    return true;
  }

  @Override
  public long getFileSize(String path) {
    String str1 = toDatastorePath(path);

    Datastore ds = findDatastore(str1);

    if (ds != null) {
      HostDatastoreBrowser browser = ds.getBrowser();
      try {
        Task task = browser.searchDatastore_Task(toDatastorePath(FileOps.getParent(path)), this.searchSpec);

        waitForTask(task);
        TaskInfo info = task.getTaskInfo();
        Object result = info.getResult();
        if ((result instanceof HostDatastoreBrowserSearchResults)) {
          FileInfo[] files = ((HostDatastoreBrowserSearchResults)result).getFile();
          for (FileInfo file : files) {
            if (file.getPath().equals(FileOps.getName(str1))) {
              return file.getFileSize();
            }
          }
        }
      }
      catch (Exception ex) {
        ex.getMessage();
      }

    }

    String str2 = toHostPath(path);

    FileSizeCollector collector = new FileSizeCollector(this);
    try
    {
      parseFileSize(str2, collector);

      return collector.size;
    } catch (VmHostException e) {
    }
    return 0L;
  }

  @Override
  public OutputStream openWriteStream(String paramString, long paramLong)
    throws IOException
  {
    return this.sshSession.getOutputStream(paramString, paramLong);
  }

  @Override
  public void deleteFile(String paramString)
    throws IOException
  {
    String str1 = toDatastorePath(paramString);

    Datastore ds = findDatastore(str1);

    if (ds != null) {
      Datacenter dc = getDatacenter(ds);
      if (dc != null) {
        FileManager fileManager = this.serviceInstance.getFileManager();
        if (fileManager != null) {
          try {
            Task task = fileManager.deleteDatastoreFile_Task(str1, dc);

            waitForTask(task);
            return;
          } catch (Exception ex) {
            ex.getMessage();
          }
        }
      }
    }

    String str2 = toHostPath(paramString);

    runSshCommand("rm -f " + shellQuote(str2));

    if (exists(paramString))
      throw new VmHostException("Failed to delete file via ssh : " + paramString);
  }

  @Override
  public void takeSnapshot(GuestVm paramGuestVm, String paramString1, String paramString2)
    throws IOException
  {
    VirtualMachine vm = getVirtualMachine(paramGuestVm);

    long sleepPeriod = 30000L;
    long timeout = System.currentTimeMillis() + 10800000L;
    boolean memoryDumpFlag = true;
    boolean quiesceFlag = true;
    int attempt = 0;

    while (true) {
      try
      {
        try
        {
          Task task = vm.createSnapshot_Task(paramString1, paramString2, memoryDumpFlag, quiesceFlag);

          waitForTask(task);
          break;
        } catch (TaskInProgress e) {
          throw new VmConfigException(e.getMessage());
        } catch (RestrictedVersion e) {
          // The API refuses the call on this host; let the helper do it instead.
          this.hostHelper.createSnapshot(paramGuestVm.getBasePath(), paramString1, paramString2, memoryDumpFlag);
          this.hostHelper.reloadVm(paramGuestVm.getBasePath(), "create");
          break;
        }
      } catch (VmLayoutException e) {
        // Retry without the memory dump.
        memoryDumpFlag = false;
      } catch (VmConfigException e) {
        // The deadline is checked only after a failure, so one last attempt may start just before
        // it.
        if (System.currentTimeMillis() > timeout) {
          throw e;
        }
        this.signalGate.awaitSignal(sleepPeriod);
      } catch (Exception e) {
        String str = "[VMHostVSphere.takeSnapshot] Failed to create snapshot. " + describeFault(e);

        throw new VmHostException(str, e);
      }
      attempt++;
    }

    // Pauses 2000 ms on a separate gate, not the shared one.
    new SignalGate().awaitSignal(2000L);
  }

  @Override
  public void removeSnapshot(GuestVm paramGuestVm, String paramString) throws IOException
  {
    boolean delete = true;
    while (delete) {
      delete = false;
      try {
        VirtualMachine vm = getVirtualMachine(paramGuestVm);

        VirtualMachineSnapshotInfo snapshotInfo = vm.getSnapshot();
        if (snapshotInfo != null) {
          Task task = findAndRemoveSnapshot(snapshotInfo.getRootSnapshotList(), paramString);

          delete = task != null;

          if (delete)
            waitForTask(task);
        }
      }
      catch (VmTaskException e)
      {
        delete = this.hostHelper.removeSnapshot(paramGuestVm.getBasePath(), paramString);

        if (delete)
          this.hostHelper.reloadVm(paramGuestVm.getBasePath(), "remove");
      }
    }
  }

  @Override
  public void powerOffGuest(GuestVm paramGuestVm)
    throws IOException
  {
    VirtualMachine vm = getVirtualMachine(paramGuestVm);
    try
    {
      Task task = vm.powerOffVM_Task();

      waitForTask(task);
    } catch (InvalidPowerState e) {
    }
    catch (RestrictedVersion e) {
      this.hostHelper.powerOff(paramGuestVm.getBasePath());
    }
    catch (Exception e) {
      String str = "[VMHostVSphere.poweroffGuest] Unable to poweroff GuestVM (" + paramGuestVm.getVmParentPath() + "). Error=" + e.getMessage();
      VmHostException localVmHostException = new VmHostException(str);
      localVmHostException.initCause(e);
      throw localVmHostException;
    }
  }

  @Override
  public void powerOnGuest(GuestVm paramGuestVm)
    throws IOException
  {
    VirtualMachine vm = getVirtualMachine(paramGuestVm);
    try
    {
      Task task = vm.powerOnVM_Task(null);

      waitForTask(task);
    } catch (InvalidPowerState e) {
    }
    catch (RestrictedVersion e) {
      this.hostHelper.powerOn(paramGuestVm.getBasePath());
    }
    catch (Exception e) {
      String str = "[VMHostVSphere.powerOnGuest] Unable to powerOn GuestVM (" + paramGuestVm.getVmParentPath() + "). Error=" + e.getMessage();

      VmHostException localVmHostException = new VmHostException(str);
      localVmHostException.initCause(e);
      throw localVmHostException;
    }
  }

  @Override
  public void registerVm(String paramString) throws IOException {
    String str1 = toDatastorePath(paramString);
    try
    {
      Datastore ds = findDatastore(str1);

      if (ds == null) {
        throw new RemoteException("No datastore found for " + str1);
      }

      if (ds != null) {
        Datacenter dc = getDatacenter(ds);

        if (dc != null) {
          Folder folder = dc.getVmFolder();

          InventoryNavigator iNav = new InventoryNavigator(dc);

          ManagedEntity[] entities = iNav.searchManagedEntities("ResourcePool");

          // Uses the first resource pool the search returns.
          ResourcePool rPool = (ResourcePool)entities[0];

          Task task = folder.registerVM_Task(str1, null, false, rPool, null);

          waitForTask(task);
        } else {
          throw new RemoteException("No datacenter holds " + str1);
        }
      }
    }
    catch (RemoteException re)
    {
      try {
        String str2 = toHostPath(paramString);

        this.hostHelper.registerVm(str2);
      } catch (Exception e) {
        String str = "[VMHostVSphere.registerVm] Unable to register GuestVM (" + paramString + "). Error=" + e.getMessage();

        VmHostException localVmHostException = new VmHostException(str);
        localVmHostException.initCause(e);
        throw localVmHostException;
      }
    }
  }

  @Override
  public void unregisterVm(GuestVm paramGuestVm)
    throws IOException
  {
    VirtualMachine vm = getVirtualMachine(paramGuestVm);
    try
    {
      vm.unregisterVM();
    } catch (RestrictedVersion e) {
      this.hostHelper.unregisterVm(paramGuestVm.getBasePath());
    } catch (Exception e) {
      throw new VmHostException("[VMHostVSphere.unregisterVm]", e);
    }
  }

  /**
   * Depth-first search that starts removing the first snapshot whose name matches and returns its
   * task without waiting. Returns null when no name matches. removeChildren is false, so only that
   * snapshot is removed. RestrictedVersion becomes VmTaskException so removeSnapshot can fall back
   * to the helper.
   */
  private Task findAndRemoveSnapshot(VirtualMachineSnapshotTree[] paramArrayOfVirtualMachineSnapshotTree, String paramString)
    throws IOException
  {
    if (paramArrayOfVirtualMachineSnapshotTree == null) {
      return null;
    }
    for (VirtualMachineSnapshotTree snapshotTree : paramArrayOfVirtualMachineSnapshotTree)
    {
      // The children of a matching node are never searched.
      if (!snapshotTree.name.equals(paramString)) {
        Task task = findAndRemoveSnapshot(snapshotTree.getChildSnapshotList(), paramString);

        if (task != null)
          return task;
      }
      else {
        VirtualMachineSnapshot vmSnapshot = (VirtualMachineSnapshot)MorUtil.createExactManagedObject(this.serviceInstance.getServerConnection(), snapshotTree.getSnapshot());
        try
        {
          return vmSnapshot.removeSnapshot_Task(false);
        }
        catch (RestrictedVersion e) {
          throw new VmTaskException("[VMHostVSphere.removeSnapShot]", e);
        }
        catch (Exception e) {
          throw new VmHostException("[VMHostVSphere.removeSnapShot]", e);
        }
      }
    }

    return null;
  }

  /**
   * The first matching type wins, so a fault that is an instance of several listed types gets the
   * earlier text. Unlisted types give the exception's own message.
   */
  private String describeFault(Exception paramException) {
    if ((paramException instanceof FileFault))
      return "there is a problem with creating or accessing one or more files needed for this operation.";
    if ((paramException instanceof InvalidName))
      return "the specified sName is invalid.";
    if ((paramException instanceof InvalidPowerState))
      return "the power state is not powered on.";
    if ((paramException instanceof InvalidState))
      return "the operation cannot be performed because of the virtual machine's current state.";
    if ((paramException instanceof NotSupported))
      return "the host product does not support.";
    if ((paramException instanceof RuntimeFault))
      return "any type of runtime fault is thrown that is not covered by the other faults;";
    if ((paramException instanceof SnapshotFault))
      return "an error occurs during the snapshot operation.";
    if ((paramException instanceof SnapshotFault))
      return "an error occurs during the snapshot operation.";
    if ((paramException instanceof TaskInProgress))
      return "the virtual machine is busy.";
    if ((paramException instanceof ToolsUnavailable))
      return "VMware Tools is not installed.";
    if ((paramException instanceof VmConfigFault))
      return "the virtual machine's configuration is invalid.";
    if ((paramException instanceof InsufficientResourcesFault))
      return "this operation would violate a resource usage policy.";
    return paramException.getMessage();
  }

  // Reads the size column (fifth field) of an "ls -l" listing.
  private void parseFileSize(String path, FileSizeListener paramFileSizeListener) throws VmHostException {
    String output = null;

    String command = "ls -l --color=never " + shellQuote(path);

    output = runSshCommand(command);
    if (output == null) {
      throw new VmHostException("Error during reading file size of " + path);
    }

    // Drops the command text if the reply echoes it back before the listing.
    if (output.startsWith(command)) {
      output = output.substring(command.length());
    }

    // Only the space character is a delimiter, and runs of spaces collapse into one. For example,
    // "-rw------- 1 root root 4096 ..." yields 4096. Fewer than five tokens, or a non-numeric
    // fifth token, returns without calling the listener.
    StringTokenizer stringTokenizer = new StringTokenizer(output, " ");

    if (!stringTokenizer.hasMoreTokens()) {
      return;
    }

    stringTokenizer.nextToken();

    if (!stringTokenizer.hasMoreTokens()) {
      return;
    }

    stringTokenizer.nextToken();

    if (!stringTokenizer.hasMoreTokens()) {
      return;
    }

    stringTokenizer.nextToken();
    if (!stringTokenizer.hasMoreTokens()) {
      return;
    }
    stringTokenizer.nextToken();

    if (!stringTokenizer.hasMoreTokens()) {
      return;
    }

    String sizeString = stringTokenizer.nextToken();

    long fileSize = 0L;
    try
    {
      fileSize = Long.parseLong(sizeString);

      if (paramFileSizeListener != null)
        paramFileSizeListener.onFileSize(path, fileSize);
    }
    catch (NumberFormatException e)
    {
    }
  }

  /**
   * Waits up to 500 ms on the shared gate before each poll. There is no overall timeout; it loops
   * until the task reports success or error.
   */
  private void waitForTask(Task paramTask) throws IOException {
    while (true) {
      this.signalGate.awaitSignal(500L);

      TaskInfo taskInfo = null;
      try
      {
        taskInfo = paramTask.getTaskInfo();
      } catch (RemoteException e) {
        throw new VmHostException(e.getMessage(), e);
      }

      TaskInfoState taskInfoState = taskInfo.getState();
      if (taskInfoState == TaskInfoState.success)
        return;
      if (taskInfoState != TaskInfoState.error) {
        continue;
      }
      String errorMsg = taskInfo.getError().getLocalizedMessage();

      // The localized error must equal this text exactly to become a VmLayoutException, which
      // takeSnapshot retries without the memory dump.
      if ("Cannot take a memory snapshot, since the virtual machine is configured with independent disks.".equals(errorMsg)) {
        throw new VmLayoutException("Cannot take a memory snapshot, since the virtual machine is configured with independent disks.");
      }

      throw new VmHostException(errorMsg);
    }
  }

  private static String shellQuote(String value) {
    // Single-quotes the value and turns each embedded ' into '\'' (close, escaped quote, reopen).
    // For example, a'b becomes 'a'\''b'.
    return "'" + value.replace("'", "'\\''") + "'";
  }

  /**
   * Keeps the SshException as the cause. The reply is returned as is and may be null, so callers
   * check it.
   */
  private String runSshCommand(String command) throws VmHostException {
    try {
      return this.sshSession.execCommand(command);
    } catch (SshException e) {
      VmHostException localVmHostException = new VmHostException(e.getMessage());
      localVmHostException.initCause(e);
      throw localVmHostException;
    }
  }
}
