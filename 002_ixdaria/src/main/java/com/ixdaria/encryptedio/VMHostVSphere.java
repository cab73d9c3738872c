/*
 * Carries out file, snapshot, power and registration operations against a VMware host through the
 * vSphere API, and falls back to shell commands over SSH or to a host helper when the API path is
 * unavailable or refuses the call. initInstance creates the SSH session and the ESX or ESXi
 * helper, so every method that reaches SSH or the helper depends on it having run. File metadata
 * comes from datastore browser searches of the parent folder, reads stream over HTTPS from the
 * host's /folder endpoint, and writes go to the SSH session. Each API task is polled by
 * waitForTask, which turns task errors into exceptions.
 */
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

class VMHostVSphere
  extends VMHost
{
  /**
   * Used for the timed waits in task polling and snapshot retries, and handed to the host helper,
   * so both wait on the same gate.
   */
  private SignalGate signalGate = new SignalGate();
  /**
   * Created in initInstance; carries every shell fallback command and every write stream, and is
   * closed in close().
   */
  private SshSession sshSession;
  private VsphereHostHelper hostHelper;
  /**
   * Built once in the constructor and shared by getModificationTime and getFileSize; it asks for
   * size, modification time, owner and type in every result.
   */
  private HostDatastoreBrowserSearchSpec searchSpec;

  VMHostVSphere(String host, String user, String password, String port, String sshPort, BackupSetEvent backupSetEvent, VmType vmType)
  {
    super(host, user, password, port, sshPort, backupSetEvent, vmType);

    this.searchSpec = new HostDatastoreBrowserSearchSpec();
    FileQueryFlags details = new FileQueryFlags();
    details.setFileSize(true);
    details.setModification(true);
    details.setFileOwner(true);
    details.setFileType(true);

    this.searchSpec.setDetails(details);

    // Both query types are sent so that folder entries as well as file entries can appear in the
    // search results.
    FileQuery[] queries = { new FolderFileQuery(), new FileQuery() };

    this.searchSpec.setQuery(queries);

    this.searchSpec.setSearchCaseInsensitive(true);
    this.searchSpec.setSortFoldersFirst(true);

    String[] patterns = { "*.*" };

    this.searchSpec.setMatchPattern(patterns); }

  @Override
  protected void initInstance() throws VmHostException { super.initInstance();

    // The SSH port is added to the label before the helper is created, so the helper receives the
    // extended label.
    this.hostLabel += "(SSH:" + this.sshPort + ")";
    try
    {
      ManagedEntity[] hosts = this.navigator.searchManagedEntities("HostSystem");

      if (hosts != null) {
        for (ManagedEntity entity : hosts) {
          HostSystem hostSystem = (HostSystem)entity;
          // Hosts not in maintenance mode are skipped by the continue; the first host found in
          // maintenance mode ends initialisation before any SSH session is opened.
          if (!hostSystem.getRuntime().isInMaintenanceMode()) continue; throw new VmDownloadException("VmWare host \"" + this.host + "\" is running in Maintenance mode.");
        }

      }

      this.sshSession = new SshSession(this.host, this.sshPort, this.user, this.password);

      // Only ESX and ESXi get a helper; any other type is rejected, although by then the SSH
      // session already exists.
      if (this.vmType == VmType.VM_ESX) {
        this.hostHelper = VsphereHostHelper.createEsx(this.sshSession, this.signalGate, this.hostLabel);
      } else if (this.vmType == VmType.VM_ESXI) {
        this.hostHelper = VsphereHostHelper.createEsxi(this.sshSession, this.signalGate, this.hostLabel);
      } else {
        throw new VmHostException("[VMHostVSphere.initInstance] Wrong VMHost type '" + this.vmType.toString() + "'");
      }
    } catch (RemoteException e) {
      // A RemoteException from the inventory search is reported as a login failure.
      throw new VmHostException("[VMHostVSphere.initInstance] Login failed.");
    } catch (SshException e) {
      VmHostException ex = new VmHostException(e.getMessage());
      ex.initCause(e);
      throw ex;
    }
  }

  @Override
  public void close() throws IOException
  {
    try
    {
      // The finally block closes the SSH session even when the parent close throws; if both throw,
      // the SSH error is the one that propagates.
      super.close();
    } finally {
      try {
        this.sshSession.close();
      } catch (SshException e) {
        IOException closeError = new IOException("[VMHostVSphere.close] Unable to close SSH connection");
        closeError.initCause(e);
        throw closeError;
      }
    }
  }

  @Override
  public long getModificationTime(String path) {
    String datastorePath = toDatastorePath(path);

    Datastore ds = findDatastore(datastorePath);

    if (ds != null) {
      HostDatastoreBrowser browser = ds.getBrowser();
      try {
        // Lists the parent folder and matches entries by the last segment of the datastore path;
        // an exception or no match falls through to the SSH stat below.
        Task task = browser.searchDatastore_Task(toDatastorePath(FileOps.getParent(path)), this.searchSpec);

        waitForTask(task);
        TaskInfo info = task.getTaskInfo();
        Object result = info.getResult();
        if ((result instanceof HostDatastoreBrowserSearchResults)) {
          FileInfo[] files = ((HostDatastoreBrowserSearchResults)result).getFile();
          for (FileInfo file : files)
            if (file.getPath().equals(FileOps.getName(datastorePath))) {
              return file.getModification().getTimeInMillis();
            }
        }
      }
      catch (Exception ex) {
        ex.getMessage();
      }

    }

    // Fall back to the host shell when the datastore browser gives no answer.
    String hostPath = toHostPath(path);
    try
    {
      // stat -c %Y prints whole seconds, so output "1234" becomes 1234000 ms.
      String output = runSshCommand("stat -c %Y " + shellQuote(hostPath));
      // Null output, blank output, SSH errors and unparsable text all give 0, which download
      // treats as an unknown time.
      if (output == null) {
        return 0L;
      }

      String time = output.trim();
      return ("".equals(time)) ? 0L : Long.parseLong(time) * 1000L;
    } catch (VmHostException e) {
      return 0L;
    }
    catch (NumberFormatException e2) {
      return 0L;
    }
  }

  @Override
  public void setModificationTime(String path, long time)
  {
  }

  @Override
  public InputStream openStream(String path)
    throws IOException
  {
    String datastorePath = toDatastorePath(path);

    Datastore ds = findDatastore(datastorePath);
    if (ds == null) {
      throw new VmHostException("[VMHostVSphere.openStream] No datastore found for " + path);
    }
    Datacenter dc = getDatacenter(ds);

    String dsName = ds.getName();
    String dcName = dc.getName();

    // Drops everything up to the first space, i.e. the bracketed datastore prefix, then encodes
    // each segment with + turned into %20; e.g. "[ds1] vm/my disk.vmdk" yields
    // "vm/my%20disk.vmdk".
    String[] segments = StringUtil.split(datastorePath.substring(datastorePath.indexOf(" ") + 1), "/");
    for (int i = 0; i < segments.length; ++i) {
      segments[i] = URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20");
    }
    String encodedPath = StringUtil.join(segments, "/");

    // The datacenter and datastore names are sent as the dcPath and dsName query parameters.
    HttpURLConnection httpURLConnection = openConnection("https://" + this.host + ":" + this.port + "/folder/" + encodedPath + "?" + "dcPath=" + URLEncoder.encode(dcName, "UTF-8") + "&dsName=" + URLEncoder.encode(dsName, "UTF-8"));

    try {
      // If the response body cannot be opened, the connection is disconnected before rethrowing,
      // since no stream exists to own it.
      return new HttpFileInputStream(httpURLConnection, httpURLConnection.getInputStream(), null);
    } catch (IOException e) {
      httpURLConnection.disconnect();
      throw e;
    }
  }

  @Override
  public void download(String path, String localPath)
    throws IOException
  {
    // The path is converted to host form here, and openStream converts it to datastore form again.
    InputStream is = openStream(toHostPath(path));
    try
    {
      OutputStream os = RestoreOutputStream.open(localPath);
      try {
        int len;
        // Copies in 64 KiB chunks; the output closes before the input, and each one closes even
        // when the copy throws.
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

    // The time is read after both streams are closed; a result of 0 leaves the local file's time
    // unchanged.
    long last = getModificationTime(path);
    if (last != 0L)
      FileOps.setLastModified(new File(localPath), last);
  }

  @Override
  public boolean exists(String path) throws IOException
  {
    String datastorePath = toDatastorePath(path);

    Datastore ds = findDatastore(datastorePath);

    if (ds != null) {
      HostDatastoreBrowser browser = ds.getBrowser();
      try {
        // This search passes no spec and compares entries with the last segment of the path as
        // given; a completed search with no match returns false without trying SSH.
        Task task = browser.searchDatastore_Task(toDatastorePath(FileOps.getParent(path)), null);

        waitForTask(task);
        TaskInfo info = task.getTaskInfo();
        Object result = info.getResult();
        if ((result instanceof HostDatastoreBrowserSearchResults))
        {
          FileInfo[] files = ((HostDatastoreBrowserSearchResults)result).getFile();
          for (FileInfo file : files) {
            if (file.getPath().equals(FileOps.getName(path)))
              return true;
          }
          return false;
        }
      }
      catch (Exception ex) {
        ex.getMessage();
      }
    }

    String hostPath = toHostPath(path);

    // Only a missing datastore or an exception reaches here; any output lacking the "No such file
    // or directory" text counts as present, while null output is an error.
    String output = runSshCommand("ls --color=never " + shellQuote(hostPath));

    if (output == null) {
      throw new VmHostException("Error during verifying existness of " + path);
    }

    return output.indexOf("No such file or directory") < 0;
  }

  @Override
  public boolean createDirectory(String path)
    throws IOException
  {
    // Returns false for null or an existing path, so the recursion below stops at the first parent
    // that exists or at a null parent.
    if ((path == null) || (exists(path)))
      return false;
    String datastorePath = toDatastorePath(path);

    Datastore ds = findDatastore(datastorePath);

    if (ds != null) {
      Datacenter dc = getDatacenter(ds);
      if (dc != null) {
        FileManager fileManager = this.serviceInstance.getFileManager();
        if (fileManager != null) {
          try {
            // Asks the API to create the directory along with any missing parents; any failure
            // here falls through to the SSH route.
            fileManager.makeDirectory(datastorePath, dc, true);
            return true;
          } catch (Exception ex) {
            ex.getMessage();
          }
        }
      }
    }

    String parent = FileOps.getParent(path);

    // Creates the parent chain first by recursion, each level again trying the API before SSH.
    createDirectory(parent);

    return createDirectoryViaSsh(path);
  }

  public boolean createDirectoryViaSsh(String path)
    throws IOException
  {
    String hostPath = toHostPath(path);
    // The mkdir output is ignored; success is judged only by the exists check that follows.
    runSshCommand("mkdir -p " + shellQuote(hostPath));

    if (!exists(path)) {
      throw new VmHostException("Failed to create folder via ssh (9404): " + path);
    }

    return true;
  }

  @Override
  public long getFileSize(String path) {
    String datastorePath = toDatastorePath(path);

    Datastore ds = findDatastore(datastorePath);

    if (ds != null) {
      HostDatastoreBrowser browser = ds.getBrowser();
      try {
        // Same parent-folder search as getModificationTime, returning the size of the matching
        // entry instead.
        Task task = browser.searchDatastore_Task(toDatastorePath(FileOps.getParent(path)), this.searchSpec);

        waitForTask(task);
        TaskInfo info = task.getTaskInfo();
        Object result = info.getResult();
        if ((result instanceof HostDatastoreBrowserSearchResults)) {
          FileInfo[] files = ((HostDatastoreBrowserSearchResults)result).getFile();
          for (FileInfo file : files) {
            if (file.getPath().equals(FileOps.getName(datastorePath))) {
              return file.getFileSize();
            }
          }
        }
      }
      catch (Exception ex) {
        ex.getMessage();
      }

    }

    String hostPath = toHostPath(path);

    // The collector starts at 0, so an ls listing that is too short or has a non-numeric size also
    // gives 0, as does an SSH error.
    FileSizeCollector collector = new FileSizeCollector(this);
    try
    {
      parseFileSize(hostPath, collector);

      return collector.size;
    } catch (VmHostException e) {
    }
    return 0L;
  }

  @Override
  public OutputStream openWriteStream(String path, long length)
    throws IOException
  {
    // The path goes to the SSH session exactly as given, with no host or datastore conversion.
    return this.sshSession.getOutputStream(path, length);
  }

  @Override
  public void deleteFile(String path)
    throws IOException
  {
    String datastorePath = toDatastorePath(path);

    Datastore ds = findDatastore(datastorePath);

    if (ds != null) {
      Datacenter dc = getDatacenter(ds);
      if (dc != null) {
        FileManager fileManager = this.serviceInstance.getFileManager();
        if (fileManager != null) {
          try {
            // Deletes through the API only when a datastore, a datacenter and a file manager are
            // all found; any failure falls back to rm.
            Task task = fileManager.deleteDatastoreFile_Task(datastorePath, dc);

            waitForTask(task);
            return;
          } catch (Exception ex) {
            ex.getMessage();
          }
        }
      }
    }

    String hostPath = toHostPath(path);

    // rm -f stays silent about a missing file, so the exists check afterwards is what decides
    // failure.
    runSshCommand("rm -f " + shellQuote(hostPath));

    if (exists(path))
      throw new VmHostException("Failed to delete file via ssh : " + path);
  }

  @Override
  public void takeSnapshot(GuestVm guestVm, String name, String description)
    throws IOException
  {
    VirtualMachine vm = getVirtualMachine(guestVm);

    // Retry loop: a VmLayoutException retries with the memory dump off; a VmConfigException,
    // including one made from TaskInProgress, retries after a 30 s wait until 3 hours (10800000
    // ms) have passed since the start; any other error ends with the describeFault text.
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
          Task task = vm.createSnapshot_Task(name, description, memoryDumpFlag, quiesceFlag);

          waitForTask(task);
          break;
        } catch (TaskInProgress e) {
          throw new VmConfigException(e.getMessage());
        } catch (RestrictedVersion e) {
          // The API refuses the call on this host; let the helper do it instead.
          this.hostHelper.createSnapshot(guestVm.getBasePath(), name, description, memoryDumpFlag);
          // The helper route then reloads the VM with the "create" action.
          this.hostHelper.reloadVm(guestVm.getBasePath(), "create");
          break;
        }
      } catch (VmLayoutException e) {
        // Retry without the memory dump.
        memoryDumpFlag = false;
      } catch (VmConfigException e) {
        // For example, a VM that stays busy is retried about every 30 s, and the last
        // VmConfigException is rethrown once the 3-hour deadline has passed.
        if (System.currentTimeMillis() > timeout) {
          throw e;
        }
        this.signalGate.awaitSignal(sleepPeriod);
      } catch (Exception e) {
        String message = "[VMHostVSphere.takeSnapshot] Failed to create snapshot. " + describeFault(e);

        throw new VmHostException(message, e);
      }
      attempt++;
    }

    // Waits up to 2 s on a new gate that no other code references, rather than on the shared one.
    new SignalGate().awaitSignal(2000L);
  }

  @Override
  public void removeSnapshot(GuestVm guestVm, String name) throws IOException
  {
    // Each pass re-reads the snapshot tree and removes the first snapshot with this name, so the
    // loop repeats until a pass finds none and every snapshot with that name ends up removed.
    boolean delete = true;
    while (delete) {
      delete = false;
      try {
        VirtualMachine vm = getVirtualMachine(guestVm);

        VirtualMachineSnapshotInfo snapshotInfo = vm.getSnapshot();
        if (snapshotInfo != null) {
          Task task = findAndRemoveSnapshot(snapshotInfo.getRootSnapshotList(), name);

          delete = task != null;

          if (delete)
            waitForTask(task);
        }
      }
      catch (VmTaskException e)
      {
        // Reached when the API refuses the removal; the helper removes the snapshot, and its
        // success both triggers a reload and keeps the loop going.
        delete = this.hostHelper.removeSnapshot(guestVm.getBasePath(), name);

        if (delete)
          this.hostHelper.reloadVm(guestVm.getBasePath(), "remove");
      }
    }
  }

  @Override
  public void powerOffGuest(GuestVm guestVm)
    throws IOException
  {
    VirtualMachine vm = getVirtualMachine(guestVm);
    try
    {
      // InvalidPowerState is ignored (for example, a VM that is already off), RestrictedVersion
      // goes to the helper, and any other error is wrapped with the VM's parent path.
      Task task = vm.powerOffVM_Task();

      waitForTask(task);
    } catch (InvalidPowerState e) {
    }
    catch (RestrictedVersion e) {
      this.hostHelper.powerOff(guestVm.getBasePath());
    }
    catch (Exception e) {
      String message = "[VMHostVSphere.poweroffGuest] Unable to poweroff GuestVM (" + guestVm.getVmParentPath() + "). Error=" + e.getMessage();
      VmHostException ex = new VmHostException(message);
      ex.initCause(e);
      throw ex;
    }
  }

  @Override
  public void powerOnGuest(GuestVm guestVm)
    throws IOException
  {
    VirtualMachine vm = getVirtualMachine(guestVm);
    try
    {
      // Passing null as the host lets the server choose where the VM powers on.
      Task task = vm.powerOnVM_Task(null);

      waitForTask(task);
    } catch (InvalidPowerState e) {
    }
    catch (RestrictedVersion e) {
      this.hostHelper.powerOn(guestVm.getBasePath());
    }
    catch (Exception e) {
      String message = "[VMHostVSphere.powerOnGuest] Unable to powerOn GuestVM (" + guestVm.getVmParentPath() + "). Error=" + e.getMessage();

      VmHostException ex = new VmHostException(message);
      ex.initCause(e);
      throw ex;
    }
  }

  @Override
  public void registerVm(String vmxPath) throws IOException {
    String datastorePath = toDatastorePath(vmxPath);
    try
    {
      Datastore ds = findDatastore(datastorePath);

      if (ds == null) {
        // Missing datastore and missing datacenter are raised as RemoteException, so they take the
        // same helper route as API failures.
        throw new RemoteException("No datastore found for " + datastorePath);
      }

      if (ds != null) {
        Datacenter dc = getDatacenter(ds);

        if (dc != null) {
          Folder folder = dc.getVmFolder();

          InventoryNavigator iNav = new InventoryNavigator(dc);

          ManagedEntity[] entities = iNav.searchManagedEntities("ResourcePool");

          // Uses the first resource pool the datacenter search returns, and registers the VM as a
          // VM rather than a template, with no name or host given.
          ResourcePool rPool = (ResourcePool)entities[0];

          Task task = folder.registerVM_Task(datastorePath, null, false, rPool, null);

          waitForTask(task);
        } else {
          throw new RemoteException("No datacenter holds " + datastorePath);
        }
      }
    }
    catch (RemoteException re)
    {
      try {
        String hostPath = toHostPath(vmxPath);

        this.hostHelper.registerVm(hostPath);
      } catch (Exception e) {
        String message = "[VMHostVSphere.registerVm] Unable to register GuestVM (" + vmxPath + "). Error=" + e.getMessage();

        VmHostException ex = new VmHostException(message);
        ex.initCause(e);
        throw ex;
      }
    }
  }

  @Override
  public void unregisterVm(GuestVm guestVm)
    throws IOException
  {
    VirtualMachine vm = getVirtualMachine(guestVm);
    try
    {
      // Unregistering is a direct call with no task to wait for; RestrictedVersion goes to the
      // helper.
      vm.unregisterVM();
    } catch (RestrictedVersion e) {
      this.hostHelper.unregisterVm(guestVm.getBasePath());
    } catch (Exception e) {
      throw new VmHostException("[VMHostVSphere.unregisterVm]", e);
    }
  }

  /**
   * Searches the snapshot forest in pre-order and starts removing the first snapshot named name
   * while keeping its children, returning the task without waiting. A null list or no match gives
   * null. RestrictedVersion becomes VmTaskException so that removeSnapshot can switch to the
   * helper.
   */
  private Task findAndRemoveSnapshot(VirtualMachineSnapshotTree[] snapshotTrees, String name)
    throws IOException
  {
    if (snapshotTrees == null) {
      return null;
    }
    for (VirtualMachineSnapshotTree snapshotTree : snapshotTrees)
    {
      if (!snapshotTree.name.equals(name)) {
        Task task = findAndRemoveSnapshot(snapshotTree.getChildSnapshotList(), name);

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
   * Turns a vSphere fault type into the reason text added to the snapshot failure message; the
   * first matching instanceof wins, and unlisted types give the exception's own message.
   */
  private String describeFault(Exception e) {
    if ((e instanceof FileFault))
      return "there is a problem with creating or accessing one or more files needed for this operation.";
    if ((e instanceof InvalidName))
      return "the specified sName is invalid.";
    if ((e instanceof InvalidPowerState))
      return "the power state is not powered on.";
    if ((e instanceof InvalidState))
      return "the operation cannot be performed because of the virtual machine's current state.";
    if ((e instanceof NotSupported))
      return "the host product does not support.";
    if ((e instanceof RuntimeFault))
      return "any type of runtime fault is thrown that is not covered by the other faults;";
    if ((e instanceof SnapshotFault))
      return "an error occurs during the snapshot operation.";
    if ((e instanceof SnapshotFault))
      return "an error occurs during the snapshot operation.";
    if ((e instanceof TaskInProgress))
      return "the virtual machine is busy.";
    if ((e instanceof ToolsUnavailable))
      return "VMware Tools is not installed.";
    if ((e instanceof VmConfigFault))
      return "the virtual machine's configuration is invalid.";
    if ((e instanceof InsufficientResourcesFault))
      return "this operation would violate a resource usage policy.";
    return e.getMessage();
  }

  // Reads the size column (fifth field) of an "ls -l" listing.
  private void parseFileSize(String path, FileSizeListener listener) throws VmHostException {
    String output = null;

    String command = "ls -l --color=never " + shellQuote(path);

    output = runSshCommand(command);
    if (output == null) {
      throw new VmHostException("Error during reading file size of " + path);
    }

    // Strips the command text when the output begins with it.
    if (output.startsWith(command)) {
      output = output.substring(command.length());
    }

    // Splits on spaces, with runs of spaces counting as one; e.g. "-rw-r--r-- 1 root root 4096
    // ..." skips four tokens and reports 4096. Short output or a non-numeric size returns without
    // calling the listener.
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

      if (listener != null)
        listener.onFileSize(path, fileSize);
    }
    catch (NumberFormatException e)
    {
    }
  }

  /**
   * Waits up to 500 ms on the shared gate before each check and loops with no timeout until the
   * task succeeds or fails. The exact independent-disks memory snapshot message becomes
   * VmLayoutException, which takeSnapshot uses to retry without memory; any other error becomes
   * VmHostException carrying the task's message.
   */
  private void waitForTask(Task task) throws IOException {
    while (true) {
      this.signalGate.awaitSignal(500L);

      TaskInfo taskInfo = null;
      try
      {
        taskInfo = task.getTaskInfo();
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

      if ("Cannot take a memory snapshot, since the virtual machine is configured with independent disks.".equals(errorMsg)) {
        throw new VmLayoutException("Cannot take a memory snapshot, since the virtual machine is configured with independent disks.");
      }

      throw new VmHostException(errorMsg);
    }
  }

  private static String shellQuote(String value) {
    // Wraps the value in single quotes and turns each embedded ' into '\'' so that the shell reads
    // it as one literal word; e.g. it's becomes 'it'\''s'.
    return "'" + value.replace("'", "'\\''") + "'";
  }

  /**
   * SSH failures become VmHostException with the original as cause; a null result from execCommand
   * is passed on for each caller to handle.
   */
  private String runSshCommand(String command) throws VmHostException {
    try {
      return this.sshSession.execCommand(command);
    } catch (SshException e) {
      VmHostException ex = new VmHostException(e.getMessage());
      ex.initCause(e);
      throw ex;
    }
  }
}
