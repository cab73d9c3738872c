/*
 * Runs one backup of Hyper-V virtual machines by turning each VM on the host into a tree of backup
 * items and feeding it to a server upload handler, a local copy handler, or both. prepareBackup
 * registers the selected sources with the HyperVBackup collector and may create the upload
 * handler. doBackup then starts the worker threads, calls scanVirtualMachines to build the item
 * tree, and feeds the items to each handler through a ShallUploadWatcher. Every item goes both to
 * a handler and into a path-keyed map (primaryItems or secondaryItems), which becomes the file
 * index for that handler. The shared backupSucceeded flag is cleared by any VM or scan failure and
 * is handed to the collector in completeBackup.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.microsoft.MSClusterExpt;
import com.ixdaria.afc.microsoft.MSClusterManager;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.microsoft.MSVMManager;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.obc.core.ClientSession;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.bset.rpc.BackupSetDispatcher;
import com.ixdaria.obc.core.bset.rpc.EndBackup;
import com.ixdaria.obc.core.bset.rpc.MSVMLogStartBackup;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import com.ixdaria.afc.microsoft.MSClusterManager$ClusterGroup;
import com.ixdaria.afc.microsoft.MSClusterManager$ClusterGroupResource;

public class MsVmBackupTask extends AbstractBackupTask
{
    /**
     * Collector that loads the host's VMs and their files, cluster groups, skipped VMs and
     * component and writer data; every later step in this class reads from it.
     */
    private HyperVBackup vmCollector;
    /**
     * Temp files that the collector's component and writer data is saved to; they are only set
     * inside doBackup, so scanVirtualMachines must not run before doBackup has assigned them.
     */
    private File componentsFile, writersFile;
    /**
     * Starts true and is cleared when one VM fails to list or when the scan or upload throws;
     * completeBackup passes it to vmCollector.finish.
     */
    private boolean backupSucceeded = true;
    /**
     * Maps from a parent path to an ArrayList of BackupFileItem copies, kept separately for the
     * server and local-copy sides; doBackup hands each map to the file index before that side's
     * scan.
     */
    private HashMap primaryItems = new HashMap(), secondaryItems = new HashMap();

    public MsVmBackupTask(ClientSession session, String version, String backupTime, String encKey, BackupSetEvent listener, String temp) throws MSClusterExpt, MSVMExpt, IOException
    {
        this(session, version, backupTime, encKey, listener, temp, false);
    }

    /**
     * Builds the encryption helper and the collector; tempPath starts as the set's temp dir plus
     * its ID, and doBackup later replaces it with the tempDir path.
     */
    public MsVmBackupTask(ClientSession session, String version, String backupTime, String encKey, BackupSetEvent listener, String temp, boolean bDoExTest) throws MSClusterExpt, MSVMExpt, IOException
    {
        super(session, version, backupTime, encKey, listener, temp);

        // Set time of backup start
        Date d = com.ixdaria.afc.util.DateFormatter.parse(backupTime, "yyyy-MM-dd-HH-mm-ss");
        long rollForwardTime = d == null ? System.currentTimeMillis() : d.getTime();

        this.encryption = new BackupEncryption();
        this.tempPath = (new File(this.backupSet.getTempDir(), this.backupSet.getID())).getAbsolutePath();
        this.vmCollector = new HyperVBackup(this.backupSet, listener);
    }

    protected void createUploadWorker()
    {
        // The upload worker must exist before createBackupHandler runs, because that handler takes
        // it as its uploader.
        this.backupTask = new MsVmUploadWorker(this.listener, this.backupSet, this.version, this.timer, this.encryption, this.session, this.tracker);
    }

    protected void createBackupHandler(boolean isTest)
    {
        // Casts backupTask to MsVmUploadWorker, so createUploadWorker must have set it to that
        // type first, or the cast fails.
        this.primaryTask = new MsVmBackupHandler(this.session, this.backupSet, this.primaryState, this.listener, this.options, (MsVmUploadWorker) this.backupTask);
    }

    protected void createLocalCopyHandler(boolean isTest)
    {
        this.secondaryTask = new MsVmLocalCopyHandler(this.session, this.backupSet, this.secondaryState, this.listener, this.options, isTest, this.writerOptions, this.localCopier);
    }

    /**
     * Registers the start of the backup with the server and treats any reply other than the exact
     * OK line as a failure.
     */
    protected void logStartBackup()
    {
        if(this.cancelled) return;

        try
        {
            ServerAccount au = this.session.getServerAccount();
            String username = au.getUserName();
            String password = au.getPassword();

            InputStream in = new MSVMLogStartBackup(username, password, this.backupSet.getID(), this.version, getBackupJobId(), this.encryption.getKey(), this.session).send();
            try
            {
                BufferedReader reply = new BufferedReader(new InputStreamReader(in));
                try
                {
                    // Only the first line is compared; an empty stream gives null, which fails the
                    // equality check and is reported like any other error reply.
                    String line = reply.readLine();
                    if(!"<Reply><OK/></Reply>".equals(line))
                    {
                        throw new Exception(line);
                    }
                }
                finally
                {
                    reply.close();
                }
            }
            finally
            {
                in.close();
            }
        }
        catch(Exception e)
        {
            // Every failure, whether an I/O error or a rejected reply, ends here and is raised as
            // an interrupted-by-system event, not thrown to the caller.
            String msg = this.messages.getMessage("BS_LOG_START_ERROR", e.getMessage());
            this.listener.fireInterruptedBySystemEvent(msg);
        }
    }

    /**
     * Sends the end-of-backup record; the last backup time is stored and the job marked finished
     * only when that call succeeds, while the local end event fires in both cases.
     */
    protected void logEndBackup()
    {
        UserProfile au = this.session.getUserProfile();
        String userName = au.getUserName();
        String password = au.getPassword();
        String setId = this.backupSet.getID();

        try
        {
            new EndBackup.MSVM(userName, password, setId, this.version, this.encryption.getKey(), this.localEndMessage, this.session).log(this.listener);

            this.backupSet.setLastBackupTime(System.currentTimeMillis());
            this.markFinished(this.session);
        }
        catch(Exception e)
        {
            this.listener.fireLogErrorEvent(e.getMessage());
        }

        this.listener.fireLogEndLocalEvent(this.localEndMessage);
    }

    /**
     * Runs the scan and transfer: it starts the local copier thread and the upload worker and
     * dispatcher threads, scans the VMs, then finishes the local side fully before the server
     * side. Failures are logged, backupSucceeded is cleared and both handlers are closed, and the
     * temp folder is removed at the end if the set asks for it.
     */
    protected void doBackup() throws IOException, InterruptedException
    {
        if(this.cancelled) return;

        this.tempPath = this.tempDir.getAbsolutePath();
        if(!this.tempDir.exists()) FileOps.mkdirs(this.tempDir);

        DebugLog.log("UploadDatabaseCmd", this.tempDir.getAbsolutePath() + " RollForward at" + com.ixdaria.afc.util.DateFormatter.format(new Date(this.rollForwardTime), "yyyy-MM-dd HH:mm:ss"));

        BackupFileIndex dbFile = this.createFileIndex();
        // With neither handler created there is nothing to do; this return comes before the try,
        // so the temp-folder cleanup in the finally block is not run in this case.
        if(this.secondaryTask == null && this.primaryTask == null) return;
        this.componentsFile = new File(this.tempPath, "components.xml");
        this.writersFile = new File(this.tempPath, "writers.xml");

        if(this.secondaryTask != null)
        {
            this.localThread = new Thread(this.localCopier);
            this.localThread.start();
        }

        Thread dispatcherThread = null;
        if(this.primaryTask != null)
        {
            BackupSetDispatcher dispatcher = new BackupSetDispatcher(this.listener, timer, this.backupTask);
            this.backupThread = new Thread(this.backupTask);
            this.backupThread.start();
            dispatcherThread = new Thread(dispatcher, "[Thread][BackupSet Dispatcher][" + this.backupSet.getDisplayName() + "]");
            dispatcherThread.start();

            // Waits 500 ms after starting the upload and dispatcher threads, before the scan
            // begins adding items.
            Thread.sleep(500);
        }

        try
        {
            DebugLog.logDetail("UploadMSVMCmd", "doBackup", this.tempDir.getAbsolutePath());

            String startScan = this.messages.getMessage("BS_START_READ_LOCAL_FILES");
            String startScanMessage = this.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", startScan);
            LogBackupEvent startScanEvent = new LogBackupEvent();
            startScanEvent.message = startScanMessage;
            startScanEvent.detail = "";
            startScanEvent.code = -1;
            this.listener.fireLogBackupEvent(startScanEvent);
            this.listener.fireLogLocalInfoEvent(startScanMessage);
            this.listener.fireLogInfoEvent(startScanMessage);
            this.listener.fireLogServerInfoEvent(startScanMessage);
            // Builds both item maps and adds the items to the handlers; it needs componentsFile
            // and writersFile, which were set just above.
            this.scanVirtualMachines();
            String scanCompletedMessage = this.messages.getMessage("BS_GENERAL_MSG", startScanMessage, this.messages.getMessage("BS_COMPLETE"));
            startScanEvent.message = scanCompletedMessage;
            startScanEvent.detail = "";
            startScanEvent.code = -1;
            this.listener.fireLogBackupEvent(startScanEvent);
            this.listener.fireLogLocalInfoEvent(scanCompletedMessage);
            this.listener.fireLogInfoEvent(scanCompletedMessage);
            this.listener.fireLogServerInfoEvent(scanCompletedMessage);

            if(this.secondaryTask != null)
            {
                ((MsVmFileIndex) dbFile).setItems(this.secondaryItems);

                ShallUploadWatcher watcher = null;
                watcher = new ShallUploadWatcher(this.secondaryTask, dbFile, this.listener);
                watcher.scan(this.backupSet, new ArrayList(), true);

                // endScan and setScanFinished run before joining localThread, so the thread being
                // waited on has been told that no more items will come.
                this.secondaryTask.endScan();

                if(this.secondaryState != null) this.secondaryState.setScanFinished();

                this.localThread.join();
                this.listener.fireSetTotalLocalCopyPercentEvent(new Integer(100));

                this.localCopier.finishCopy();
                File f = new File(this.localPath);
                try
                {
                    f = new File(this.localPath);
                    if(!FileOps.exists(f)) FileOps.mkdir(f, true);
                    // Creates the local destination root and the per-set, per-version folder if
                    // they are missing, then saves the local copy info into that root.
                    f = LocalCopyLayout.getBackupSetDir(this.localPath, this.backupSet.getID(), this.version);
                    if(!FileOps.exists(f)) FileOps.mkdir(f, true);
                    LocalCopyInfo.save(this.backupSet, this.localPath);
                    this.localCopier.cleanUp();
                    this.secondaryTask.close();

                    // The local copy completion message is logged only when the local copy was not
                    // skipped.
                    if(!this.skipLocalCopy)
                    {
                        String localCopeMessage = this.messages.getMessage("BS_GENERAL_MSG", this.messages.getMessage("BS_LOCAL_COPY"), messages.getMessage("BS_EXTRA_LOCAL_END"));
                        LogBackupEvent localCopeMessageEvent = new LogBackupEvent();
                        localCopeMessageEvent.message = localCopeMessage;
                        localCopeMessageEvent.detail = "";
                        localCopeMessageEvent.code = -1;
                        this.listener.fireLogBackupEvent(localCopeMessageEvent);
                        this.listener.fireLogLocalInfoEvent(localCopeMessage);
                        this.listener.fireLogInfoEvent(localCopeMessage);
                        this.listener.fireLogServerInfoEvent(localCopeMessage);
                    }
                }
                catch(Exception e)
                {
                    this.listener.fireLogErrorEvent(e.getMessage());
                    this.listener.fireLogLocalErrorEvent(e.getMessage());
                }
                finally
                {
                    this.secondaryTask.close();
                }

            }

            if(this.primaryTask != null)
            {
                ((MsVmFileIndex) dbFile).setItems(this.primaryItems);

                ShallUploadWatcher watcher = null;
                watcher = new ShallUploadWatcher(this.primaryTask, dbFile, this.listener);
                watcher.scan(this.backupSet, new ArrayList(), true);

                this.primaryTask.endScan();

                if(this.primaryState != null) this.primaryState.setScanFinished();

                try
                {
                    // Waits for the dispatcher thread before marking 100% and finishing the upload
                    // worker; the handler is closed in the finally block even if the wait or
                    // finish throws.
                    if(dispatcherThread != null) dispatcherThread.join();
                    this.listener.fireSetTotalPercentEvent(new Integer(100));
                    this.backupTask.finish();
                }
                finally
                {
                    this.primaryTask.close();
                    System.gc();
                    System.gc();
                    System.gc();
                    System.runFinalization();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            this.listener.fireLogErrorEvent(e.getMessage());
            // Any failure in the scan or transfer marks the backup as failed; the handlers are
            // then ended and closed, and a second failure there is only printed.
            this.backupSucceeded = false;
            try
            {
                if(this.secondaryTask != null)
                {
                    this.secondaryTask.endScan();
                    this.secondaryTask.close();
                }
                if(this.primaryTask != null)
                {
                    this.primaryTask.endScan();
                    this.primaryTask.close();
                }
            }
            catch(Exception e2)
            {
                e2.printStackTrace();
            }
        }
        finally
        {
            // The log event carries the plain message with the path in its detail field, while the
            // local and info logs get the message with the path built in.
            if(this.backupSet.isDeleteTempFile())
            {
                String msg = this.messages.getMessage("BS_DELETE_TEMP_FILE");
                String msg2 = this.messages.getMessage("BS_GENERAL_MSG", msg, this.tempPath);
                LogBackupEvent msgEvent = new LogBackupEvent();
                msgEvent.message = msg;
                msgEvent.detail = this.tempPath;
                msgEvent.code = -1;
                this.listener.fireLogBackupEvent(msgEvent);
                this.listener.fireLogLocalInfoEvent(msg2);
                this.listener.fireLogInfoEvent(msg2);
                this.listener.fireLogServerInfoEvent(msg);

                FileOps.delete(this.tempPath);
            }
        }
    }

    /**
     * Builds the backup item tree: a root item for the Hyper-V host, one item per VM under the
     * host name, the VM's files under their parent folders, and the cluster resources under a
     * Resource folder. It then adds components.xml and writers.xml items under each VM and reports
     * VMs the collector skipped. Each item is cloned so that the server and local handlers never
     * share an instance.
     */
    private void scanVirtualMachines() throws IOException
    {
        if(this.cancelled) return;

        this.vmCollector.loadVirtualMachines();

        HashMap vmList = this.vmCollector.getVirtualMachines();
        MSVMManager.Node hvHostNode = this.vmCollector.getHostNode();
        String hvHostNodeName = hvHostNode.getID();
        int vstorType = 0;
        String vstorFullPath = "";
        String vstorFullPathCanon = "";
        int vstorExternalType = 1;
        // The root item uses the host node ID as its path and the host node's type as its extended
        // type; it is stored under the empty parent key, so it sits at the top of the index.
        BackupFileItem vstor = new BackupFileItem("T", "", hvHostNodeName, "0", -1, "", false, "", 0, 0, "", -1, -1, "", "", "", "", "", "", "", "", hvHostNode.getType(), Long.toString(0), "", hvHostNodeName);
        vstor.setFileSystemObjectType((byte) vstorType);
        vstor.setFileSystemObjectTargetPath(vstorFullPath);
        vstor.setFileSystemObjectTargetCanonicalPath(vstorFullPathCanon);
        vstor.setFileSystemObjectTargetType((byte) vstorExternalType);

        BackupFileItem vstorClone = (BackupFileItem) vstor.clone();

        if(this.primaryTask != null)
        {
            this.primaryTask.addItem(vstor, hvHostNodeName);
            addItemToMap(this.primaryItems, "", vstor);
        }
        if(this.secondaryTask != null)
        {
            this.secondaryTask.addItem(vstorClone, hvHostNodeName);
            addItemToMap(this.secondaryItems, "", vstorClone);
        }

        Set set = vmList.entrySet();
        Iterator vmIterator = set.iterator();
        while(vmIterator.hasNext())
        {
            Map.Entry me = (Map.Entry) vmIterator.next();
            MSVMManager.Node vmNode = (MSVMManager.Node) me.getValue();
            String vmGUID = vmNode.getID();
            String vmName = vmNode.getName();
            int vmType = 0;
            String vmFullPath = "";
            String vmFullPathCanon = "";
            int vmExternalType = 1;

            // Found and start backup vm
            String startBackupVMMessage = this.messages.getMessage("BS_GENERAL_MSG", this.messages.getMessage("BS_BACKUP_VM"), "\"" + vmName + "\"");
            this.listener.fireInfoEvent(startBackupVMMessage);

            // The VM's path is the host name joined with the VM GUID; it is the parent key for the
            // VM's folders and resources, and the point where uploadParentDirectory stops.
            String vmBootPath = this.vmCollector.joinPath(hvHostNodeName, vmGUID);

            // A failure for one VM is reported, clears backupSucceeded, and the loop goes on to
            // the next VM; the cluster resource step below still runs for the failed VM.
            try
            {
                ArrayList vmFileItemList = this.vmCollector.listFiles(File.separator + vmGUID);
                MSClusterManager$ClusterGroup clusterResources = this.vmCollector.getClusterGroup(vmGUID);
                // For a clustered VM the cluster group is written out, encoded and stored in the
                // item; for a VM with no cluster group that field is empty.
                BackupFileItem vm = new BackupFileItem("T", "", vmBootPath, "0", -1, "", false, "", 0, 0, "", -1, -1, "", vmName, "", "", "", "", "", clusterResources == null ? "" : XmlBytesCodec.encode(clusterResources.write()), "VM_TYPE", Long.toString(0), "", vmBootPath);
                vm.setFileSystemObjectType((byte) 2);
                vm.setFileSystemObjectTargetPath(vmFullPath);
                vm.setFileSystemObjectTargetCanonicalPath(vmFullPathCanon);
                vm.setFileSystemObjectTargetType((byte) vmExternalType);

                BackupFileItem vmClone = (BackupFileItem) vm.clone();

                if(this.primaryTask != null)
                {
                    this.primaryTask.addItem(vm, hvHostNodeName);
                    addItemToMap(this.primaryItems, hvHostNodeName, vm);
                }

                if(this.secondaryTask != null)
                {
                    this.secondaryTask.addItem(vmClone, hvHostNodeName);
                    addItemToMap(this.secondaryItems, hvHostNodeName, vmClone);
                }

                // add each file of the VM together with its parent folders
                for(int jj = 0; jj < vmFileItemList.size(); jj++)
                {
                    BackupFileItem vmFileItem = (BackupFileItem) vmFileItemList.get(jj);
                    String item_dir = FileOps.getParent(vmFileItem.getFullPath());
                    String item_attached_dir = FileOps.getParent(vmFileItem.getFullPath());

                    // Adds the folders between the VM path and this file's folder, top-down,
                    // before the file itself, so each parent item is present before its children.
                    this.uploadParentDirectory(item_attached_dir, vmBootPath);

                    BackupFileItem vmFileItemClone = (BackupFileItem) vmFileItem.clone();
                    if(this.primaryTask != null)
                    {
                        this.primaryTask.addItem(vmFileItem, vmFileItem.getExMailId());
                        addItemToMap(this.primaryItems, item_dir, vmFileItem);
                    }

                    if(this.secondaryTask != null)
                    {
                        this.secondaryTask.addItem(vmFileItemClone, vmFileItem.getExMailId());
                        addItemToMap(this.secondaryItems, item_dir, vmFileItemClone);
                    }
                }

                String endVMMessage = this.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", startBackupVMMessage, this.messages.getMessage("BS_COMPLETE"));
                this.listener.fireInfoEvent(endVMMessage);
            }
            catch(Exception e)
            {
                String exceptionMessage = this.messages.getMessage("COMMON_ERROR", e.getMessage());
                this.listener.fireInfoEvent(exceptionMessage);
                this.backupSucceeded = false;
            }

            // A Resource folder item is created only when the VM has at least one cluster
            // resource; a null or empty collection adds nothing.
            Collection resources = this.vmCollector.getClusterResources(vmBootPath);
            if(resources != null && resources.size() > 0)
            {
                String resourcePath = vmBootPath + File.separator + "Resource";
                BackupFileItem vmResourcesScope = new BackupFileItem("T", "", resourcePath, "0", -1, "", false, "", 0, 0, "", -1, -1, "", "", "", "", "", "", "", "", "VM_RESOURCE_TYPE", Long.toString(0), "", resourcePath);
                vmResourcesScope.setFileSystemObjectType((byte) 0);
                vmResourcesScope.setFileSystemObjectTargetPath("");
                vmResourcesScope.setFileSystemObjectTargetCanonicalPath("");
                vmResourcesScope.setFileSystemObjectTargetType((byte) 1);

                BackupFileItem vmResourcesScopeClone = (BackupFileItem) vmResourcesScope.clone();
                if(this.primaryTask != null)
                {
                    this.primaryTask.addItem(vmResourcesScope, vmResourcesScope.getExMailId());
                    addItemToMap(this.primaryItems, vmBootPath, vmResourcesScope);
                }
                if(this.secondaryTask != null)
                {
                    this.secondaryTask.addItem(vmResourcesScopeClone, vmResourcesScope.getExMailId());
                    addItemToMap(this.secondaryItems, vmBootPath, vmResourcesScopeClone);
                }

                Iterator it = resources.iterator();
                while(it.hasNext())
                {
                    MSClusterManager$ClusterGroupResource resource = (MSClusterManager$ClusterGroupResource) it.next();
                    // A Physical Disk resource without a dwSignature private property is reported
                    // as a missing cluster disk and left out of the backup.
                    if("Physical Disk".equals(resource.getType()) && ((String) resource.getDisplayPrivateProperties().get("dwSignature")) == null)
                    {
                        String diskNotFoundWarnMessage = this.messages.getMessage("CLUSTER_DISK_NOT_FOUND", resource.getName());
                        this.listener.fireLogWarnEvent(diskNotFoundWarnMessage);
                        continue;
                    }
                    // Each resource's item path is the Resource folder plus the resource's path
                    // name, and its item carries the encoded resource definition and the resource
                    // type as its extended type.
                    String resourceFullPath = resourcePath + File.separator + resource.getPathName();
                    BackupFileItem resNode = new BackupFileItem("T", "", resourceFullPath, "0", -1, "", false, "", 0, 0, "", -1, -1, "", vmName, "", "", "", "", "", XmlBytesCodec.encode(resource.write()), resource.getType(), Long.toString(0), "", resourceFullPath);
                    resNode.setFileSystemObjectType((byte) vstorType);
                    resNode.setFileSystemObjectTargetPath(vstorFullPath);
                    resNode.setFileSystemObjectTargetCanonicalPath(vstorFullPathCanon);
                    resNode.setFileSystemObjectTargetType((byte) vstorExternalType);
                    BackupFileItem resNodeClone = (BackupFileItem) resNode.clone();
                    if(this.primaryTask != null)
                    {
                        this.primaryTask.addResourceItem(resNode);
                        addItemToMap(this.primaryItems, resourcePath, resNode);
                    }
                    if(this.secondaryTask != null)
                    {
                        this.secondaryTask.addResourceItem(resNodeClone);
                        addItemToMap(this.secondaryItems, resourcePath, resNodeClone);
                    }
                }
            }
        }
        // Writes the collected component and writer data to the temp files that the readFileItem
        // calls below turn into items.
        this.vmCollector.saveComponents(this.componentsFile.getAbsolutePath());
        this.vmCollector.saveWriters(this.writersFile.getAbsolutePath());

        String rootFullPath;
        ArrayList vmItemList;
        rootFullPath = hvHostNodeName;
        // The items stored under the host name are the VM items, so for each VM a components.xml
        // and a writers.xml item are added under that VM's path.
        vmItemList = (ArrayList) this.primaryItems.get(rootFullPath);
        if(vmItemList != null)
        {
            for(int ii = 0; ii < vmItemList.size(); ii++)
            {
                BackupFileItem vmFile = (BackupFileItem) vmItemList.get(ii);
                String componentsFilePath = this.vmCollector.joinPath(vmFile.getFullPath(), "components.xml");
                BackupFileItem item = this.readFileItem(this.componentsFile, componentsFilePath);

                BackupFileItem item2 = (BackupFileItem) item.clone();
                if(this.primaryTask != null)
                {
                    // The server handler gets the read item and the map gets a clone; addItemToMap
                    // clones again, so the map holds its own copy.
                    this.primaryTask.addItem(item, componentsFilePath);
                    addItemToMap(this.primaryItems, vmFile.getFullPath(), item2);
                }

                String writersFilePath = this.vmCollector.joinPath(vmFile.getFullPath(), "writers.xml");
                item = this.readFileItem(this.writersFile, writersFilePath);
                item2 = (BackupFileItem) item.clone();
                if(this.primaryTask != null)
                {
                    this.primaryTask.addItem(item, writersFilePath);
                    addItemToMap(this.primaryItems, vmFile.getFullPath(), item2);
                }
            }
        }

        rootFullPath = hvHostNodeName;
        vmItemList = (ArrayList) this.secondaryItems.get(rootFullPath);
        if(vmItemList != null)
        {
            for(int ii = 0; ii < vmItemList.size(); ii++)
            {
                BackupFileItem vmFile = (BackupFileItem) vmItemList.get(ii);
                String componentsFilePath = this.vmCollector.joinPath(vmFile.getFullPath(), "components.xml");
                // On the local side the item is cloned straight from readFileItem, and that same
                // clone goes to both the handler and the map.
                BackupFileItem item = (BackupFileItem) this.readFileItem(this.componentsFile, componentsFilePath).clone();
                if(this.secondaryTask != null)
                {
                    this.secondaryTask.addItem(item, componentsFilePath);
                    addItemToMap(this.secondaryItems, vmFile.getFullPath(), item);
                }

                String writersFilePath = this.vmCollector.joinPath(vmFile.getFullPath(), "writers.xml");
                item = (BackupFileItem) this.readFileItem(this.writersFile, writersFilePath).clone();
                if(this.secondaryTask != null)
                {
                    this.secondaryTask.addItem(item, writersFilePath);
                    addItemToMap(this.secondaryItems, vmFile.getFullPath(), item);
                }
            }
        }

        ArrayList skippedList = this.vmCollector.getSkippedVms();
        for(int i = 0; i < skippedList.size(); i++)
        {
            String folder = (String) skippedList.get(i);
            // The VM ID is the text after the last backslash in the skipped folder; with no
            // backslash the whole string is used, because lastIndexOf returns -1.
            String vmID = folder.substring(folder.lastIndexOf("\\") + 1);
            MSClusterManager$ClusterGroup clusterGroup = this.vmCollector.getClusterGroup(vmID);
            if(clusterGroup != null)
            {
                String currentNode = ClockUtil.getLocalNodeName();
                // A clustered VM owned by another node is only reported as information; if this
                // node owns it but it was still skipped, a not-found warning is raised.
                if(!clusterGroup.getCurrentOwner().equals(currentNode))
                {
                    String skipMessage = this.messages.getMessage("CLUSTER_VM_NOT_OWN", clusterGroup.getName(), currentNode);
                    this.listener.fireInfoEvent(skipMessage);
                }
                else
                {
                    String skipMessage = this.messages.getMessage("VM_NOT_EXIST", clusterGroup.getName());
                    this.listener.fireWarnEvent(skipMessage);
                }
            }
            else
            {
                String skipMessage = this.messages.getMessage("VM_NOT_EXIST", folder);
                this.listener.fireWarnEvent(skipMessage);
            }
        }
    }

    /**
     * Registers at most the licensed number of selected sources with the collector, in list order:
     * with 5 selected and an allowed count of 3, only the first 3 are added, and a count of zero
     * or less adds none.
     */
    protected void prepareBackup() throws MSVMExpt, BackupSourceException, BackupQuotaException, IOException
    {
        // Works on a clone of the selected list, so the loop does not read the backup set's own
        // list.
        ArrayList backupItems = (ArrayList) this.backupSet.getSelectedSources().clone();
        int numOfCopies = LicenseLimits.getAllowedSourceCount(this.session, this.backupSet.getName(), this.backupSet.getID());
        for(int i = 0; i < Math.min(backupItems.size(), numOfCopies); i++)
        {
            String fileName = (String) backupItems.get(i);
            this.vmCollector.addSource(fileName);
        }

        this.vmCollector.prepare();

        // The server upload handler is created only when the edition enables server backup;
        // otherwise primaryTask stays null and doBackup skips the server side.
        if(ClientSession.getEdition().isServerBackupEnabled()) this.createBackupHandler(this.backupSet.isBackupTest());
    }

    protected void completeBackup()
    {
        // Passes the success flag from the scan and upload to the collector, then creates the
        // local copy handler if the edition allows local copies.
        this.vmCollector.finish(this.backupSucceeded);

        if(ClientSession.getEdition().isLocalCopyEnabled()) this.createLocalCopyHandler(this.backupSet.isLocalCopyTest());
    }

    protected void rollForward(long rollForwardTime)
    {
        // do nothing
    }

    protected void postProcess()
    {
        // do nothing
    }

    /**
     * SneakyThrows lets this method throw the checked Exception without declaring it, so callers
     * see the missing-module error as a thrown exception.
     */
    @SneakyThrows
    protected void checkModuleEnabled()
    {
        if(!this.isModuleEnabled())
        {
            throw new Exception(this.messages.getMessage("BS_MSVM_MODULE_NOT_ENABLED"));
        }
    }

    protected boolean isModuleEnabled()
    {
        // The user profile is read only when the session is logged in, because the && stops at the
        // first false.
        return this.session.isLoggedIn() && this.session.getUserProfile().isMsVmEnabled();
    }

    protected BackupFileIndex createFileIndex() throws IOException
    {
        // Builds the index that doBackup fills with items through setItems, using the
        // rollForwardTime field and the module state.
        return new MsVmFileIndex(this.messages, this.backupSet, this.listener, rollForwardTime, this.isModuleEnabled());
    }

    protected void logStartInfo()
    {
        // Drops the calling thread to minimum priority for the rest of its work before logging the
        // product start line and the set's name and type.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        String producitInfo = ProductInfo.PRODUCT_NAME + " (" + ProductInfo.getPlatform() + ")";
        String startBackupMessage = this.messages.getMessage(ClientSession.getEdition().getStartMessageKey(), producitInfo, "6.7.2.0");
        LogBackupEvent startBackupMessageEvent = new LogBackupEvent();
        startBackupMessageEvent.message = startBackupMessage;
        startBackupMessageEvent.detail = "";
        startBackupMessageEvent.code = -1;
        this.listener.fireLogBackupEvent(startBackupMessageEvent);
        this.listener.fireLogLocalInfoEvent(startBackupMessage);
        this.listener.fireLogInfoEvent(startBackupMessage);
        this.listener.fireLogServerInfoEvent(startBackupMessage);

        String backupSet = this.backupSet.getName() + " - " + this.backupSet.getTypeName();
        this.listener.fireLogLocalInfoEvent(backupSet);
        this.listener.fireLogInfoEvent(backupSet);
        this.listener.fireLogServerInfoEvent(backupSet);

        this.listener.fireStartBackupEvent("");
        this.listener.fireLogStartLocalEvent("");
    }

    /**
     * Adds folder items from just below stop down to dir, parents first. With stop = A and dir =
     * A\B\C, it recurses to A\B, then to A, which returns; it then adds A\B under key A, and after
     * that A\B\C under key A\B.
     */
    private void uploadParentDirectory(String dir, String stop)
    {
        DebugLog.logDetail("UploadMSVMCmd", "Upload Parent", dir);
        if(stop.equals(dir))
        {
            return;
        }
        else
        {
            String topPath = FileOps.getParent(dir);
            this.uploadParentDirectory(topPath, stop);

            BackupFileItem f = new BackupFileItem("T", "", dir, "0", -1, "", false, "", 0, 0, "", -1, -1, "", "", "", "", "", "", "", "", "", Long.toString(0), "", dir);
            f.setFileSystemObjectType((byte) 0);
            f.setFileSystemObjectTargetPath("");
            f.setFileSystemObjectTargetCanonicalPath("");
            f.setFileSystemObjectTargetType((byte) 1);
            // Sets the folder's extended type from its name before the item is cloned, so both
            // copies carry it.
            this.setExtTypeByPath(f);
            BackupFileItem f2 = (BackupFileItem) f.clone();
            if(this.primaryTask != null)
            {
                this.primaryTask.addItem(f, f.getExMailId());
                addItemToMap(this.primaryItems, topPath, f);
            }
            if(this.secondaryTask != null)
            {
                this.secondaryTask.addItem(f2, f.getExMailId());
                addItemToMap(this.secondaryItems, topPath, f2);
            }
        }
    }

    /**
     * Matches on the end of the full path only, so a path ending in MySnapshots also gets the
     * snapshot folder type; a path matching none of the three endings keeps its extended type.
     */
    public void setExtTypeByPath(BackupFileItem tItem)
    {
        if(tItem.getFullPath().endsWith("Snapshots"))
        {
            tItem.setExtType("VM_SNAPSHOT_DIR_TYPE");
        }
        else if(tItem.getFullPath().endsWith("Virtual Machines"))
        {
            tItem.setExtType("VM_DIR_TYPE");
        }
        else if(tItem.getFullPath().endsWith("Virtual Hard Disks"))
        {
            tItem.setExtType("VIRTUAL_HARD_DISK_DIR_TYPE");
        }
    }

    // Stores a copy of the item under its parent path unless an equal item is already there
    private static void addItemToMap(HashMap directoryObj, final String parent, BackupFileItem item)
    {
        // The map always receives this clone, so the caller's item is never stored in the map; the
        // duplicate check compares the original item using BackupFileItem equality.
        BackupFileItem copy = (BackupFileItem) item.clone();
        if(directoryObj.containsKey(parent))
        {
            ArrayList oldList = (ArrayList) directoryObj.get(parent);
            // Builds a new list and puts it back in place of the old one.
            ArrayList newList = new ArrayList(oldList);

            if(newList.contains(item))
            {
                return;
            }
            else
            {
                newList.add(copy);
                directoryObj.put(parent, newList);
            }
        }
        else
        {
            ArrayList newList = new ArrayList();
            newList.add(copy);
            directoryObj.put(parent, newList);
        }
    }
}
