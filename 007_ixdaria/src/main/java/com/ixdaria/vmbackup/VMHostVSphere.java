/*
 * Gives backups access to a VMware host's files and virtual machines through the vSphere API, with
 * an SSH fallback. File checks, sizes, modification times, directory creation and deletes first go
 * through the datastore browser or file manager; when that fails, they run shell commands over
 * SSH, but only while isSshFallbackAllowed returns true. Reads are streamed over HTTPS datastore
 * URLs built by getUrl, and writes go only through SSH. VM actions (snapshots, power, register,
 * unregister) start vSphere tasks that waitForTask polls; requests the host refuses or that fail
 * are queued in a VMHostSnapshotLog. initInstance must run before any SSH or queueing call because
 * it creates the SSH session and the snapshot log, and close releases them.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.LogFormatter;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.util.StringSplitter;
import com.jscape.inet.ssh.SshException;
import com.vmware.vim25.FileFault;
import com.vmware.vim25.FileInfo;
import com.vmware.vim25.FileQuery;
import com.vmware.vim25.FileQueryFlags;
import com.vmware.vim25.FolderFileQuery;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.HostRuntimeInfo;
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
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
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
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.StringTokenizer;

/**
 * Host backend that combines the vSphere inventory and tasks from the base class with a shell
 * session on the same host.
 */
class VMHostVSphere extends AbstractVMHost
{
    /**
     * One Sleeper serves the task polling, the busy-host backoff in takeSnapshot and the snapshot
     * log created in initInstance.
     */
    private Sleeper sleeper;

    /**
     * Stays null until initInstance succeeds, so close checks for null and every SSH path relies
     * on initInstance having run.
     */
    private SshSession sshSession;

    /**
     * ESX or ESXi flavour, chosen in initInstance from hostType; it receives queued operations
     * that the host refused.
     */
    private VMHostSnapshotLog snapshotLog;

    /**
     * Configured once in the constructor and shared by getLastModified and getSize, which need the
     * size and modification details it requests.
     */
    private HostDatastoreBrowserSearchSpec datastoreSearchSpec = new HostDatastoreBrowserSearchSpec();

    VMHostVSphere(String post, String rpc, String currentUser, String currVersion, String name, BackupSetEvent event, BackupSetContext type)
    {
        super(post, rpc, currentUser, currVersion, name, event, type);

        sleeper = new Sleeper();
        // Asks the datastore browser to return size, modification time, owner and type in each
        // FileInfo. Without these, getFileSize and getModification would carry no data.
        FileQueryFlags flags = new FileQueryFlags();
        flags.setFileSize(true);
        flags.setModification(true);
        flags.setFileOwner(true);
        flags.setFileType(true);
        datastoreSearchSpec.setDetails(flags);
        // Both a folder query and a generic file query are given, so directory entries and
        // ordinary files appear in the same result list.
        datastoreSearchSpec.setQuery(new FileQuery[]{new FolderFileQuery(), new FileQuery()});
        datastoreSearchSpec.setSearchCaseInsensitive(true);
        datastoreSearchSpec.setSortFoldersFirst(true);
        datastoreSearchSpec.setMatchPattern(new String[]{"*.*"});
    }

    @Override
    protected void initInstance() throws ConfigException
    {
        super.initInstance();
        // The SSH port is added to the display name before the snapshot log is created, so the log
        // receives the suffixed name.
        displayName += "(SSH:" + sshPort + ")";
        try
        {
            // check if any host is in maintenance mode
            ManagedEntity[] hostEntities = inventoryNavigator.searchManagedEntities("HostSystem");
            if (hostEntities != null)
            {
                for (ManagedEntity hostEntity : hostEntities)
                {
                    HostSystem host = (HostSystem) hostEntity;
                    HostRuntimeInfo hostRuntime = host.getRuntime();
                    if (hostRuntime.isInMaintenanceMode())
                    {
                        String msg = "VmWare host \"" + this.host + "\" is running in Maintenance mode.";
                        throw new MaintenanceModeException(msg);
                    }
                }
            }

            // Opens the SSH session with the same credentials as the vSphere login. Its
            // SshException is wrapped below as a ConfigException whose cause is the original.
            sshSession = new SshSession(this.host, sshPort, user, password);
                        
            // Only ESX and ESXi are accepted; any other host type leaves snapshotLog null and
            // fails with a ConfigException.
            if (hostType == BackupSetContext.VM_ESX)
            {
                snapshotLog = VMHostSnapshotLog.createForEsx(sshSession, sleeper, displayName, snapshotLogConfig, snapshotLogOptions);
            }
            else if (hostType == BackupSetContext.VM_ESXI)
            {
                snapshotLog = VMHostSnapshotLog.createForEsxi(sshSession, sleeper, displayName, snapshotLogConfig, snapshotLogOptions);
            }
            else
            {
                String msg = "[VMHostVSphere.initInstance] Wrong VMHost type '" + hostType.toString() + "'";
                throw new ConfigException(msg);
            }
        }
        catch (RemoteException e)
        {
            throw new ConfigException("[VMHostVSphere.initInstance] Login failed.");
        }
        catch (SshException e)
        {
            ConfigException ce = new ConfigException(e.getMessage());
            ce.initCause(e);
            throw ce;
        }
    }

    @Override
    public void close() throws IOException
    {
        try
        {
            // The SSH session is closed in the finally block even when the base close fails. If
            // both fail, the SSH IOException thrown here replaces the base exception.
            super.close();
        }
        finally
        {
            try
            {
                if (sshSession != null)
                {
                    sshSession.close();
                }
            }
            catch (SshException e)
            {
                IOException ioe = new IOException("[VMHostVSphere.close] Unable to close SSH connection");
                ioe.initCause(e);
                throw ioe;
            }
        }
    }

    /**
     * Return the last modified time of the given file
     * 
     * @param sPath
     * @return
     */
    @Override
    public long getLastModified(String sPath)
    {
        if (debug)
        {
            System.out.println(LogFormatter.getTimestamp() + "[VMHostVSphere.getLastModified] sPath=" + sPath);
        }
        
        // try to retrieve file's last modified time by vSphere API first
        String datastorePath = toDatastorePath(sPath);
        
        Datastore ds = getDatastore(datastorePath);

        if (ds != null)
        {
            HostDatastoreBrowser browser = ds.getBrowser();
            
            try
            {
                String fileName = getFileName(datastorePath);
                String directory = getDatastoreDirectory(datastorePath);

                // The parent directory is searched and its entries are compared by exact,
                // case-sensitive name. Only the first match's modification time, in milliseconds,
                // is returned.
                Task searchTask = browser.searchDatastore_Task(directory, datastoreSearchSpec);
                waitForTask(searchTask);                
                TaskInfo taskInfo = searchTask.getTaskInfo();
                Object result = taskInfo.getResult();
            
                if (result instanceof HostDatastoreBrowserSearchResults)
                {
                    HostDatastoreBrowserSearchResults searchResults = (HostDatastoreBrowserSearchResults) result;

                    FileInfo[] files = searchResults.getFile();
                    
                    for (FileInfo info : files)
                    {
                        if (info.getPath().equals(fileName))
                        {
                            return info.getModification().getTimeInMillis();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // no need to throw vSphere exception
                e.getMessage();
            }
        }

        if (!isSshFallbackAllowed())
        {
            // Zero means the time is unknown; downloadFile relies on this and leaves the local
            // time alone when it sees zero.
            return 0L;
        }
        
        String path = toHostPath(sPath);
        
        try
        {
        	// %Y: time of last modification as seconds since Epoch
            String response = execSshCommand("stat -c %Y " + quoteForShell(path));

            if (response == null)
            {
                return 0L;
            }

            response = response.trim();
            
            if ("".equals(response))
            {
                return 0L;
            }
            
            // convert seconds to milliseconds
            return Long.parseLong(response) * 1000L;
        }
        catch (ConfigException e)
        {
            return 0L;
        }
        catch (NumberFormatException e)
        {
            return 0L;
        }
    }

    /**
     * Converts to host form before taking the last path segment, so datastore-form and host-form
     * inputs give the same name.
     */
    protected String getFileName(String sPath)
    {
        return PathUtil.getName(toHostPath(sPath));
    }

    protected String getParentPath(String sPath)
    {
        return PathUtil.getParent(toHostPath(sPath));
    }

    /**
     * Takes the parent in host form and converts it back, producing the directory argument that
     * searchDatastore_Task expects.
     */
    protected String getDatastoreDirectory(String datastorePath)
    {
        return toDatastorePath(getParentPath(datastorePath));
    }

    protected String getDatacenterPath(Datacenter datacenter)
    {
        return datacenter.getName();
    }

    /**
     * Runs URLEncoder twice on the value; it is used for the dcPath and dsName query parameters.
     */
    protected String urlEncode(String str, String encoding) throws UnsupportedEncodingException
    {
        return URLEncoder.encode(URLEncoder.encode(str, encoding), encoding);
    }

    protected String getUrl(String sPath)
    {
        if (debug)
        {
            System.out.println(LogFormatter.getTimestamp() + "[VMHostVSphere.getURL] sPath=" + sPath);
        }
        String sURL = "";
        try
        {
            String datastorePath = toDatastorePath(sPath);

            Datastore datastore = getDatastore(datastorePath);

            Datacenter datacenter = getDatacenter(datastore);

            String datastoreName = datastore.getInfo().name;
            String datacenterName = getDatacenterPath(datacenter);

            // Skips past "] " after the datastore name. For "[ds1] vm/a b.vmdk", "]" is at index 4
            // and the slice starts at 6, giving "vm/a b.vmdk", which encodes to "vm/a%20b.vmdk".
            String relativePath = datastorePath.substring(datastorePath.indexOf("]") + 2);
            String[] tokens = StringSplitter.split(relativePath, "/");

            // Each segment is encoded on its own so the "/" separators stay literal; a space
            // becomes "%20".
            for (int i = 0; i < tokens.length; i++)
            {
                tokens[i] = URLEncoder.encode(tokens[i], "UTF-8").replace("+", "%20");
            }

            String encodedPath = StringSplitter.join(tokens, "/");

            // Builds the host's HTTPS datastore file URL from the folder path plus datacenter and
            // datastore names, using the same host and port as the vSphere connection.
            sURL = "https://" + host + ":" + port + "/folder/" + encodedPath + "?dcPath=" + urlEncode(datacenterName, "UTF-8") + "&dsName=" + urlEncode(datastoreName, "UTF-8");
        }
        catch (Exception ex)
        {
            // ignore this error, an empty URL is returned
        }
        if (debug)
        {
            System.out.println(LogFormatter.getTimestamp() + "[VMHostVSphere.getURL] sURL=" + sURL);
        }
        return sURL;
    }

    @Override
    public InputStream openInputStream(String filePath) throws IOException
    {
        InputStream inputStream;

        try
        {
            // A missing file surfaces from getInputStream as FileNotFoundException and is rethrown
            // with the caller's path. All other IO errors get the 9205 message and keep their
            // cause.
            HttpURLConnection conn = openConnection(getUrl(filePath));
            // The connection is handed to the stream so closing the stream can release it, and
            // streamListener is passed along with it.
            inputStream = new HttpFileInputStream(conn, conn.getInputStream(), streamListener);
            return inputStream;
        }
        catch (FileNotFoundException fnfe)
        {
            throw new FileNotFoundException("File \"" + filePath + "\" does not exist");
        }
        catch (IOException ioe)
        {
            IOException e = new IOException("Cannot remotely copy file from hypervisor (code 9205). File: " + filePath);
            e.initCause(ioe);
            throw e;
        }
    }

    @Override
    public void downloadFile(String sPath, String sLocalPath) throws IOException
    {
        if (debug)
        {
            System.out.println(LogFormatter.getTimestamp() + "[VMHostVSphere.downloadFile] " + "sRemotePath=" + sPath + " sLocalPath=" + sLocalPath);
        }
        // The input stream is opened first, so a missing remote file fails before the local output
        // file is created.
        InputStream inputStream = openInputStream(toHostPath(sPath));

        try
        {
            OutputStream outputStream = LocalFiles.openOutputStream(sLocalPath);
            
            try
            {
                // Copies in 64 KiB chunks until read returns -1. Nested finally blocks close the
                // output first, then the input, even when a write fails.
                final byte[] buf = new byte[65536];
        
                int len;
        
                while ((len = inputStream.read(buf)) != -1)
                {
                    outputStream.write(buf, 0, len);
                }
            }
            finally
            {
                outputStream.close();
            }
        }
        finally
        {
            inputStream.close();
        }
        // get remote modification date
        long lastModified = getLastModified(sPath);

        if (lastModified != 0L)
        {
            // adjust local file to last modified date
            PathUtil.setLastModified(new File(sLocalPath), lastModified);
        }
    }
    
    /**
     * Subclasses can return false to keep every operation on the vSphere API; the SSH branches
     * then return 0, null or throw ConfigException instead.
     */
    protected boolean isSshFallbackAllowed()
    {
        return true;
    }

    /**
     * Decides whether a refused or failed VM operation is queued in the snapshot log. Here it
     * always queues, and subclasses may narrow this.
     */
    protected boolean shouldRetry(String filePath, String actionName, Exception e)
    {
        return true;
    }

    /**
     * Check whether the file exists.
     */
    @Override
    public boolean exists(String sPath) throws ConfigException
    {
        if (debug)
        {
            System.out.println(LogFormatter.getTimestamp() + "[VMHostVSphere.exists] sPath=" + sPath);
        }
        
        // try to check whether the target file exist by vSphere API first
        String datastorePath = toDatastorePath(sPath);
        
        Datastore ds = getDatastore(datastorePath);
        
        if (ds != null)
        {
            HostDatastoreBrowser browser = ds.getBrowser();

            try
            {        
                String fileName = getFileName(datastorePath);
                String directory = getDatastoreDirectory(datastorePath);
                
                // Passes a null search spec, so only names are needed; a path whose file name is
                // null is treated as an existing directory once the search succeeds.
                Task searchTask = browser.searchDatastore_Task(directory, null);
                waitForTask(searchTask);
                TaskInfo taskInfo = searchTask.getTaskInfo();
                Object result = taskInfo.getResult();
                if (result instanceof HostDatastoreBrowserSearchResults)
                {
                    HostDatastoreBrowserSearchResults searchResults = (HostDatastoreBrowserSearchResults) result;
                    if (fileName == null)
                    {
                        return true; // Directory exists, if info exist in datastore
                    }
                    FileInfo[] files = searchResults.getFile();
    
                    // Once the API returns a listing, its answer is final: a missing entry or null
                    // file list returns false without asking SSH.
                    if (files != null)
                    {
                        for (FileInfo info : files)
                        {
                            if (info.getPath().equals(fileName))
                            {
                                if (debug)
                                {
                                    System.out.println(LogFormatter.getTimestamp() + "[VMHostVSphere.exists] true");
                                }
                                return true;
                            }
                        }
                    }
                    else
                    {
                        return false;
                    }
                    if (debug)
                    {
                        System.out.println(LogFormatter.getTimestamp() + "[VMHostVSphere.exists] false");
                    }
                    return false;
                }
            }
            catch (Exception e)
            {
                // no need to throw vSphere exception
                e.getMessage();
            }
        }
        
        // if file is not found by vSphere API, then fall back to ssh
        if (!isSshFallbackAllowed())
        {
            throw new ConfigException("Error during exist check from " + datastorePath);
        }

        String path = toHostPath(sPath);
        
        // --color=never suppresses terminal escape sequences in the output
        String resp = execSshCommand("ls --color=never " + quoteForShell(path));
        if (resp == null)
        {
            throw new ConfigException("Error during verifying existness of " + sPath);
        }
        boolean bExists = (resp.indexOf("No such file or directory") < 0);
        if (debug)
        {
            System.out.println(LogFormatter.getTimestamp() + "[VMHostVSphere.exists] " + bExists);
        }
        return bExists;
    }

    /**
     * Public entry to exists, used by mkdirs for its early check.
     */
    public boolean checkExists(String sPath) throws ConfigException
    {
        return exists(sPath);
    }

    /** recursively create all directories */
    @Override
    public boolean mkdirs(String sPath) throws ConfigException
    {
        if (debug)
        {
            System.out.println(LogFormatter.getTimestamp() + "[VMHostVSphere.mkdirs] sPath=" + sPath);
        }

        // if directory already exists, return false simply
        if (sPath == null || checkExists(sPath))
        {
            return false;
        }
        
        // try to create the specific directory by vSphere API first 
        String datastorePath = toDatastorePath(sPath);
        
        Datastore ds = getDatastore(datastorePath);
        
        if (ds != null)
        {
            Datacenter datacenter = getDatacenter(ds);

            if (datacenter != null)
            {
                FileManager fileManager = serviceInstance.getFileManager();
                
                if (fileManager != null)
                {                    
                    try
                    {
                        // makeDirectory with true also creates missing parent directories, so a
                        // single API call covers the whole path.
                        fileManager.makeDirectory(datastorePath, datacenter, true);
                        return true;
                    }
                    catch (Exception e)
                    {
                        // no need to throw vSphere exception, just create folder via SSH anyway
                        e.getMessage();
                    }
                }
            }
        }
        
        if(!isSshFallbackAllowed())
        {
            throw new ConfigException("Error during make dirs from " + datastorePath);
        }
        
        // create the parent first
        mkdirs(getParentPath(sPath));

        return mkdir(sPath);
    }

    public boolean mkdir(String sPath) throws ConfigException
    {
        if (debug)
        {
            System.out.println(LogFormatter.getTimestamp() + "[VMHostVSphere.mkdir] sPath=" + sPath);
        }

        String path = toHostPath(sPath);
        
        // mkdir -p does not fail on an existing directory, so success is judged only by the exists
        // check that follows, which may itself use the API.
        String cmd = "mkdir -p " + quoteForShell(path);
        execSshCommand(cmd);

        if (!exists(sPath))
        {
            throw new ConfigException("Failed to create folder via ssh (9404): " + sPath);
        }

        return true;
    }
    
    /**
     * Return the size of the given file.
     * 
     * @param sPath
     * @return
     */
    @Override
    public long getSize(String sPath)
    {
        if (debug)
        {
            System.out.println(LogFormatter.getTimestamp() + "[VMHostVSphere.getSize] sPath=" + sPath);
        }
        
        // try to retrieve file size by vSphere API first
        String datastorePath = toDatastorePath(sPath);

        Datastore ds = getDatastore(datastorePath);

        if (ds != null)
        {
            HostDatastoreBrowser browser = ds.getBrowser();
            
            try
            {
                String fileName = getFileName(datastorePath);
                String directory = getDatastoreDirectory(datastorePath);

                Task searchTask = browser.searchDatastore_Task(directory, datastoreSearchSpec);
                
                waitForTask(searchTask);
                
                TaskInfo taskInfo = searchTask.getTaskInfo();

                Object result = taskInfo.getResult();

                if (result instanceof HostDatastoreBrowserSearchResults)
                {
                    HostDatastoreBrowserSearchResults searchResults = (HostDatastoreBrowserSearchResults) result;

                    FileInfo[] files = searchResults.getFile();
                    
                    if (files != null)
                    {
                        for (FileInfo info : files)
                        {
                            if (info.getPath().equals(fileName))
                            {
                                return info.getFileSize();
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // no need to throw vSphere exception
                e.getMessage();
            }                
        }
        
        if (!isSshFallbackAllowed())
        {
            return 0L;
        }
        
        String path = toHostPath(sPath);
        // The collector gets a size only if walkRemoteItem can parse one from ls -l; a failed SSH
        // command returns 0.
        FileSizeCollector collector = new FileSizeCollector(this);

        try
        {
            walkRemoteItem(path, collector);            
        }
        catch (ConfigException e)
        {
            return 0L;
        }

        return collector.size;
    }

    @Override
    public void deleteFile(String sPath) throws ConfigException
    {
        if (debug)
        {
            System.out.println(LogFormatter.getTimestamp() + "[VMHostVSphere.deleteFile] sPath=" + sPath);
        }
        
        // try to delete the specific file by vSphere API first
        String datastorePath = toDatastorePath(sPath);
        
        Datastore ds = getDatastore(datastorePath);
        
        if (ds != null)
        {
            Datacenter datacenter = getDatacenter(ds);
            
            if (datacenter != null)
            {
                FileManager fileManager = serviceInstance.getFileManager();

                if (fileManager != null)
                {                    
                    try 
                    {
                        // A successful delete task returns at once; any failure, including a
                        // missing file, moves on to SSH.
                        Task deleteTask = fileManager.deleteDatastoreFile_Task(datastorePath, datacenter);
                        
                        waitForTask(deleteTask);

                        return;
                    } 
                    catch (Exception e) 
                    {
                        // no need to throw vSphere exception, just delete file via SSH anyway
                        e.getMessage();
                    }
                }
            }
        }

        if (!isSshFallbackAllowed())
        {
            throw new ConfigException("Error during del file from " + datastorePath);
        }
        
        String path = toHostPath(sPath);
        
        // rm -f exits quietly for a missing file, so the following exists check is the only signal
        // that the delete failed.
        String cmd = "rm -f " + quoteForShell(path);
        execSshCommand(cmd);
        
        // verify that the file has been deleted, otherwise signal an error
        if (exists(sPath))
        {
            throw new ConfigException("Failed to delete file via ssh : " + sPath);
        }
    }
    
    @Override
    public void preallocate(String path, long lSize)
    {
        // nothing to preallocate
    }

    /**
     * Returns an output stream for writing data to the remote item.
     * 
     * @param sPath
     *            The path for which an output stream is needed
     * @param lSize
     *            The size of the file
     * @return OutputStream The output stream for writing data to the remote item
     * @throws IOException
     */
    @Override
    public OutputStream getOutputStream(String sPath, long lSize) throws IOException
    {
        if (debug)
        {
            System.out.println(LogFormatter.getTimestamp() + "[VMHostVSphere.getOutputStream] " + "sPath=" + sPath + " lSize=" + lSize);
        }

        if (!isSshFallbackAllowed())
        {
            // no vSphere API support for writing
            return null;
        }
        // Writes always go over SSH, and the path is passed unchanged, without toHostPath.
        return sshSession.getOutputStream(sPath, lSize);
    }

    public boolean hasSnapshot(VirtualMachine vm, String sSnapshotName)
    {
        VirtualMachineSnapshotInfo snapshotInfo = vm.getSnapshot();
        if (snapshotInfo == null)
        {
            return false;
        }
        // Checks the whole tree from its roots through containsSnapshot, so nested snapshots count
        // too.
        VirtualMachineSnapshotTree[] snapTreeList = snapshotInfo.getRootSnapshotList();
        return containsSnapshot(snapTreeList, sSnapshotName);
    }

    public void takeSnapshot(VirtualMachine vm, String sSnapshotName, String sDescription, boolean bMemorysnapshot, boolean bQuiesce) throws ConfigException
    {
        if (debug)
        {
            System.out.println(LogFormatter.getTimestamp() + "[VMHostVSphere.takeSnapshot]" + " vm=" + (vm == null ? "null" : vm.getConfig().getFiles().getVmPathName()) + " snapshotName=" + sSnapshotName + " description=" + sDescription);
        }

        if (vm == null)
        {
            return;
        }

        // The managed object id names the VM in the queued snapshot log entries.
        String sVmID = vm.getMOR().getVal();
        long reportTime = 30000L; // ms
        // Busy retries stop once 3 hours (10,800,000 ms) have passed since the call began, waiting
        // 30 s between attempts.
        long timeOut = System.currentTimeMillis() + 180L * 60L * 1000L; // 3 hrs
        for (int k = 0; ; k++)
        {
            try
            {
                Task task;
                try
                {
                    // A busy VM becomes VMHostBusyException, which the outer catch retries until
                    // the deadline.
                    task = vm.createSnapshot_Task(sSnapshotName, sDescription, bMemorysnapshot, bQuiesce);
                }
                catch (TaskInProgress tip)
                {
                    throw new VMHostBusyException(tip.getMessage());
                }
                catch (RestrictedVersion re)
                {
                    if (shouldRetry(vm.getConfig().getFiles().getVmPathName(), "takeSnapshot", re))
                    {
                        // queue the request on the VM host
                        snapshotLog.queueSnapshot(sVmID, sSnapshotName, sDescription, bMemorysnapshot);
                        snapshotLog.queueEvent(sVmID, "create");
                    }
                    break;  
                }
                
                try
                {
                    waitForTask(task);
                }
                catch (ConfigException e)
                {
                    if (shouldRetry(vm.getConfig().getFiles().getVmPathName(), "takeSnapshot", e))
                    {
                        // queue the request on the VM host
                        snapshotLog.queueEvent(sVmID, "create");
                    }
                }
                break;
            }
            catch (IndependentDiskException ae)
            {
                bMemorysnapshot = false;
            }
            catch (VMHostBusyException e)
            {
                if (System.currentTimeMillis() > timeOut)
                {
                    throw e;
                }
                sleeper.sleep(reportTime);
            }
            catch (Exception e)
            {
                throw new ConfigException("[VMHostVSphere.takeSnapshot] Failed to create snapshot. " + describeError(e), e);
            }
        }
        // Always pauses 2 s after the loop, including after a queued or failed attempt.
        new Sleeper().sleep(2000); // sleep 2000 milis
    }

    public void removeSnapshot(VirtualMachine vm, String sSnapshotName) throws ConfigException
    {
        if (debug)
        {
            System.out.println(LogFormatter.getTimestamp() + "[VMHostVSphere.removeSnapshot]" + " vm=" + (vm == null ? "null" : vm.getConfig().getFiles().getVmPathName()) + " snapshotName=" + sSnapshotName);
        }

        if (vm == null)
        {
            return;
        }

        String sVmID = vm.getMOR().getVal();
        Task task;

        // if vm is busy, remember request on vmHost.
        boolean shouldHost = true;
        // Keeps searching after each successful removal, so every snapshot with this name is
        // removed, one per pass. The loop ends when none is found or the VM has no snapshots.
        while (shouldHost)
        {
            try
            {
                task = null;
                VirtualMachineSnapshotInfo snapshotInfo = vm.getSnapshot();
                if (snapshotInfo == null)
                {
                    // No Snapshots available
                    break;
                }
                VirtualMachineSnapshotTree[] snapTreeList = snapshotInfo.getRootSnapshotList();
                // The task is null when no snapshot of that name exists, which sets shouldHost to
                // false and ends the loop.
                task = findAndRemoveSnapshot(snapTreeList, sSnapshotName);
                shouldHost = (task != null);
                try
                {
                    // Wait for task to complete, task will be null
                    // if snapshot was not found
                    if (shouldHost)
                    {
                        waitForTask(task);
                    }
                }
                catch (ConfigException e)
                {
                    // A failed removal is queued and ends the loop, so the same snapshot is not
                    // retried here again.
                    if (shouldRetry(vm.getConfig().getFiles().getVmPathName(), "removeSnapshot", e))
                    {
                        snapshotLog.queueEvent(sVmID, "remove");
                    }
                    shouldHost = false;
                }

            }
            catch (VMHostVersionException e)
            {
                if (shouldRetry(vm.getConfig().getFiles().getVmPathName(), "removeSnapshot", e))
                {
                    shouldHost = snapshotLog.queueRemoveSnapshot(sVmID, sSnapshotName);
                    if (shouldHost)
                    {
                        // include removeSnapshot in the remove event of VMHost
                        snapshotLog.queueEvent(sVmID, "remove");
                    }
                }
            }
        }
    }

    public void powerOffGuest(VirtualMachine vm) throws ConfigException
    {
        if (debug)
        {
            System.out.println(LogFormatter.getTimestamp() + "[VMHostVSphere.poweroffGuest]" + " vm=" + (vm == null ? "null" : vm.getConfig().getFiles().getVmPathName()));
        }

        if (vm == null)
        {
            return;
        }

        String sVmID = vm.getMOR().getVal();
        try
        {
            // InvalidPowerState means the VM is already off and counts as success; a
            // RestrictedVersion refusal queues a power-off instead of failing.
            Task task = vm.powerOffVM_Task();
            waitForTask(task);
        }
        catch (InvalidPowerState e)
        {
        	// GuestVM already poweredOff 
            // do nothing here
        }
        catch (RestrictedVersion e)
        {
            if (shouldRetry(vm.getConfig().getFiles().getVmPathName(), "poweroffGuest", e))
            {
                snapshotLog.queuePowerOff(sVmID);
            }
        }
        catch (Exception e)
        {
            ConfigException ce = new ConfigException("[VMHostVSphere.poweroffGuest] Unable to poweroff GuestVM (" + vm.getName() + ")." + " Error=" + e.getMessage());
            ce.initCause(e);
            throw ce;
        }
    }

    public boolean isPoweredOn(VirtualMachine vm)
    {
        // The log tag names VMHostServer2 although this class is VMHostVSphere; the output is
        // debug only.
        if (debug)
        {
            System.out.println(LogFormatter.getTimestamp() + "[VMHostServer2.isPoweredOn]" + " vm=" + (vm == null ? "null" : vm.getConfig().getFiles().getVmPathName()));
        }

        if (vm == null)
        {
            return false;
        }

        try
        {
            // make sure we get the current status of GuestVM          
            VirtualMachineRuntimeInfo virtualMachineRuntimeInfo = vm.getRuntime();
            
            if (virtualMachineRuntimeInfo == null) 
            {
                // no runtime info, thus it is assumed to be not available
                return false;
            }
            
            return virtualMachineRuntimeInfo.getPowerState().equals(VirtualMachinePowerState.poweredOn);        
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public void powerOnGuest(VirtualMachine vm) throws ConfigException
    {
        if (debug)
        {
            System.out.println(LogFormatter.getTimestamp() + "[VMHostVSphere.powerOnGuest]" + " vm=" + (vm == null ? "null" : vm.getConfig().getFiles().getVmPathName()));
        }

        if (vm == null)
        {
            return;
        }

        String sVmID = vm.getMOR().getVal();
        try
        {
            // Null lets the vSphere API choose the host. InvalidPowerState is treated as already
            // on, and RestrictedVersion queues a power-on.
            Task task = vm.powerOnVM_Task(null);
            waitForTask(task);
        }
        catch (InvalidPowerState e)
        {
        	// GuestVM already poweredOn 
            // do nothing here
        }
        catch (RestrictedVersion e)
        {
            if (shouldRetry(vm.getConfig().getFiles().getVmPathName(), "powerOnGuest", e))
            {
                snapshotLog.queuePowerOn(sVmID);
            }
        }
        catch (Exception e)
        {
            ConfigException ce = new ConfigException("[VMHostVSphere.powerOnGuest] Unable to powerOn GuestVM (" + vm.getName() + ")." + " Error=" + e.getMessage());
            ce.initCause(e);
            throw ce;
        }
    }

    public void unregisterVm(VirtualMachine vm) throws ConfigException
    {
        if (debug)
        {
            System.out.println(LogFormatter.getTimestamp() + "[VMHostVSphere.unregisterVm]" + " vm=" + (vm == null ? "null" : vm.getConfig().getFiles().getVmPathName()));
        }

        if (vm == null)
        {
            return;
        }

        String sVmID = vm.getMOR().getVal();
        try
        {
            // Unregistering is synchronous and returns no task, so nothing is polled. A
            // RestrictedVersion refusal is queued, and other errors are wrapped.
            vm.unregisterVM();

        }
        catch (RestrictedVersion e)
        {
            if (shouldRetry(vm.getConfig().getFiles().getVmPathName(), "unregisterVm", e))
            {
                snapshotLog.queueUnregister(sVmID);
            }
        }
        catch (Exception e)
        {
            throw new ConfigException("[VMHostVSphere.unregisterVm]", e);
        }
    }

    @Override
    public void takeSnapshot(VMHostItem guestVM, String sSnapshotName, String sDescription, boolean bMemorysnapshot, boolean bQuiesce) throws ConfigException
    {
        // Each VMHostItem overload resolves the inventory VM and hands it to the VirtualMachine
        // version, which does nothing when the VM is null.
        VirtualMachine vm = getVirtualMachine(guestVM);
        takeSnapshot(vm, sSnapshotName, sDescription, bMemorysnapshot, bQuiesce);
    }

    @Override
    public void removeSnapshot(VMHostItem guestVM, String sSnapshotName) throws ConfigException
    {
        VirtualMachine vm = getVirtualMachine(guestVM);
        removeSnapshot(vm, sSnapshotName);
    }

    @Override
    public void powerOffGuest(VMHostItem guestVM) throws ConfigException
    {
        VirtualMachine vm = getVirtualMachine(guestVM);
        powerOffGuest(vm);
    }

    @Override
    public void powerOnGuest(VMHostItem guestVM) throws ConfigException
    {
        VirtualMachine vm = getVirtualMachine(guestVM);
        powerOnGuest(vm);        
    }
    
    @Override
    public void registerVm(String sVmxPath) throws ConfigException
    {
        if (debug)
        {
            // The debug tag reads powerOnGuest although this is registerVm.
            System.out.println(LogFormatter.getTimestamp() + "[VMHostVSphere.powerOnGuest]" + " sVmxPath=" + sVmxPath);
        }
        
        // try register VM by vSphere API
        String datastorePath = toDatastorePath(sVmxPath);
        
        try
        {
            Datastore ds = getDatastore(datastorePath);
            
            if (ds != null)
            {
                Datacenter datacenter = getDatacenter(ds);            
                
                if (datacenter != null)
                {
                    Folder vmFolder = datacenter.getVmFolder();
                    InventoryNavigator inventoryNavigator = new InventoryNavigator(datacenter);
                    // Registers into the first resource pool found under the datacenter. When no
                    // datastore or datacenter matches, the method returns without registering and
                    // without an error.
                    ResourcePool resourcePool = (ResourcePool) inventoryNavigator.searchManagedEntities("ResourcePool")[0];
                    
                    // The null name leaves the name from the .vmx file, false registers a VM
                    // rather than a template, and the null host lets the pool choose.
                    Task registerTask = vmFolder.registerVM_Task(datastorePath, null, false, resourcePool, null);
                    
                    waitForTask(registerTask);
                }
            }
        }
        catch (RemoteException e)
        {
            // no need to throw vSphere exception, queue the request on the VM host instead
            
            try
            {
                String sPath;
                
                sPath = toHostPath(sVmxPath);
               
                // A RemoteException from the API queues the register request with the host-form
                // path; only a failure while queueing becomes a ConfigException.
                if (shouldRetry(sVmxPath, "registerVm", e))
                {
                    snapshotLog.queueRegister(sPath);                    
                }
                
            }
            catch (Exception ex1)
            {
                ConfigException ce = new ConfigException("[VMHostVSphere.registerVm]" + " Unable to register GuestVM (" + sVmxPath + ")." + " Error="
                        + ex1.getMessage());
                ce.initCause(ex1);
                throw ce;
            }
        }
    }
    
    @Override
    public void unregisterVm(VMHostItem guestVM) throws ConfigException
    {
        VirtualMachine vm = getVirtualMachine(guestVM);
        unregisterVm(vm);
    }

    /** Searches the snapshot tree and starts removing the snapshot with the given name. */
    protected Task findAndRemoveSnapshot(VirtualMachineSnapshotTree snapshots[], final String sSnapShotName) throws ConfigException
    {
        if (snapshots == null)
        {
            return null;
        }
        VirtualMachineSnapshot vvms;
        for (int k = 0; k < snapshots.length; k++)
        {
            VirtualMachineSnapshotTree vmSnapShot = snapshots[k];
            if (debug)
            {               
                System.out.println(LogFormatter.getTimestamp() + "[VMHostVSphere.removeSnapShot]" + " vmSnapShot=" + vmSnapShot.getName() + " sSnapshotName=" + sSnapShotName);
            }
            if (vmSnapShot.name.equals(sSnapShotName))
            {
                // The tree node holds only a reference, so a VirtualMachineSnapshot object is
                // built on the current connection to call removal on it.
                vvms = (VirtualMachineSnapshot) MorUtil.createExactManagedObject(serviceInstance.getServerConnection(), vmSnapShot.getSnapshot());
                try
                {
                    // false keeps the snapshot's child snapshots and removes only this one.
                    return vvms.removeSnapshot_Task(false);
                }
                catch (RestrictedVersion e)
                {
                    // RestrictedVersion becomes VMHostVersionException, which removeSnapshot
                    // catches to queue the removal on the host.
                    throw new VMHostVersionException("[VMHostVSphere.removeSnapShot]", e);
                }
                catch (Exception e)
                {
                    throw new ConfigException("[VMHostVSphere.removeSnapShot]", e);
                }
            }
            // The search continues into this node's children only when the node itself did not
            // match.
            Task task = findAndRemoveSnapshot(vmSnapShot.getChildSnapshotList(), sSnapShotName);
            if (task != null)
            {
                return task;
            }
        }
        return null;
    }

    protected String describeError(Exception e)
    {
        // Turns known vSphere fault types into readable text, checked in this order; any other
        // exception falls back to its own message.
        if (e instanceof FileFault) return "there is a problem with creating or accessing one or more files needed for this operation.";
        if (e instanceof InvalidName) return "the specified sName is invalid.";
        if (e instanceof InvalidPowerState) return "the power state is not powered on.";
        if (e instanceof InvalidState) return "the operation cannot be performed because of the virtual machine's current state.";
        if (e instanceof NotSupported) return "the host product does not support.";
        if (e instanceof RuntimeFault)
        {
            return "any type of runtime fault is thrown that is not covered by the other faults;";
        }
        if (e instanceof SnapshotFault) return "an error occurs during the snapshot operation.";
        if (e instanceof SnapshotFault) return "an error occurs during the snapshot operation.";
        if (e instanceof TaskInProgress) return "the virtual machine is busy.";
        if (e instanceof ToolsUnavailable) return "VMware Tools is not installed.";
        if (e instanceof VmConfigFault) return "the virtual machine's configuration is invalid.";
        if (e instanceof InsufficientResourcesFault) return "this operation would violate a resource usage policy.";

        return e.getMessage();
    }
    
    private void walkRemoteItem(String itemPath, FileItemHandler itemHandler) throws ConfigException
    {
        if (debug)
        {
            System.out.println(LogFormatter.getTimestamp() + "[VMHostVSphere.walkThroughRemoteItem] " + "item=" + itemPath);
        }

        String cmd;
        String inputText;
        StringTokenizer st;

        // Parses one long listing line. For "-rw------- 1 root root 1048576 ...", four tokens are
        // skipped and 1048576 is passed to the handler.
        cmd = "ls -l --color=never " + quoteForShell(itemPath);
        inputText = execSshCommand(cmd);
        if (inputText == null)
        {
            return;
        }

        // Some shells echo the command before its output; that prefix is removed so the first
        // token is the permission field.
        if (inputText.startsWith(cmd))
        {
            inputText = inputText.substring(cmd.length());
        }
        // StringTokenizer treats a run of spaces as one separator, so padded ls columns still line
        // up as tokens.
        st = new StringTokenizer(inputText, " ");
        if (!st.hasMoreTokens())
        {
            return;
        }

        // skip permission
        st.nextToken();
        // Too few fields, or a size field that is not a number, return without calling the
        // handler; the caller then keeps the collector's value.
        if (!st.hasMoreTokens())
        {
            return;
        }

        // skip link count
        st.nextToken();
        if (!st.hasMoreTokens())
        {
            return;
        }

        // skip 'owner'
        st.nextToken();
        if (!st.hasMoreTokens())
        {
            return;
        }

        // skip 'group'
        st.nextToken();
        if (!st.hasMoreTokens())
        {
            return;
        }

        // get size of file
        String tk = st.nextToken();
        try
        {
            long fileSize = Long.parseLong(tk);
            if (itemHandler != null)
            {
                itemHandler.onItem(itemPath, fileSize);
            }
        }
        catch (NumberFormatException e)
        {
            // ignore
        }
    }
    
    /**
     * Polls with no time limit: the first check comes after 0.5 s, then one every 5 s (4.5 s plus
     * 0.5 s). It returns on success, and queued or running states keep it looping.
     */
    protected void waitForTask(Task task) throws ConfigException
    {
        while (true)
        {
            sleeper.sleep(500);

            TaskInfo taskInfo;
            try
            {
                taskInfo = task.getTaskInfo();
                
                if (taskInfo == null)
                {
                    // A missing TaskInfo is treated like a remote failure, so the catch below
                    // reports it as a ConfigException.
                    throw new RemoteException("ti=null");
                }
                if (debug)
                {
                    System.out.println(LogFormatter.getTimestamp() + "[VMHostVSphere.waitForTaskComplete] " + "descriptionId=" + taskInfo.descriptionId);
                }
                TaskInfoState state = taskInfo.getState();
                if (state == TaskInfoState.success)
                {
                    break;
                }
                if (state == TaskInfoState.error)
                {
                    String msg = taskInfo.getError().getLocalizedMessage();

                    // This exact error message is mapped to IndependentDiskException so
                    // takeSnapshot can try again without memory; any other task error becomes a
                    // ConfigException with the task's message.
                    if ("Cannot take a memory snapshot, since the virtual machine is configured with independent disks.".equals(msg))
                    {
                        throw new IndependentDiskException("Cannot take a memory snapshot, since the virtual machine is configured with independent disks.");
                    }
                    else
                    {
                        throw new ConfigException(msg);
                    }
                }
            }
            catch (RemoteException e)
            {
                throw new ConfigException("[VMHostVSphere.waitForTaskComplete] Found error while waiting for task to complete. Error=" + e.getMessage(), e);
            }

            sleeper.sleep(4500);
        }
    }
    
    private String execSshCommand(String sCommand) throws ConfigException
    {
        if (debug)
        {
            System.out.println(LogFormatter.getTimestamp() + "[VMHostVSphere.execCommandViaSsh] command=" + sCommand);
        }

        try
        {
            // Returns the command's text output, which callers check for null. SSH failures become
            // ConfigException with the original as cause.
            return sshSession.execCommand(sCommand);
        }
        catch (SshException e)
        {
            ConfigException ce = new ConfigException(e.getMessage());
            ce.initCause(e);
            throw ce;
        }
    }

    /** Quotes a value as a single argument for the host's POSIX shell. */
    private static String quoteForShell(String value)
    {
        // Wraps the value in single quotes and replaces each quote inside with '\'' ; for example
        // it's becomes 'it'\''s'. A null value becomes 'null'.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    @Override
    public boolean isRetryable(Exception e)
    {
        if (e != null)
        {
            // Only the "state has not changed" snapshot message is final; any other exception can
            // be retried, and a null exception cannot.
            if (e.getMessage() != null && e.getMessage().contains("Snapshot not taken since the state of the virtual machine has not changed since the last snapshot operation."))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        return false;
    }
    
}
