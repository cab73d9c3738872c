/*
 * Gathers the files that make up one virtual machine from the layout reported by the VMware
 * vSphere API, checking each candidate through the file accessor. The constructor fills the
 * related-file set from the layout's config files. loadFilePaths walks snapshot, disk, log and
 * suspend files into the sorted files set, following each .vmdk descriptor to its extents.
 * loadInfo reads the identifiers from the same VirtualMachine object, and both load methods are
 * synchronized on the instance.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.PathUtil;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineFileLayout;
import com.vmware.vim25.VirtualMachineFileLayoutDiskLayout;
import com.vmware.vim25.VirtualMachineFileLayoutSnapshotLayout;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

class RemoteVmFileList extends VmFileList implements GuestVmFileSet
{
    /**
     * Managed VM handle through which every layout, config and identity lookup here is made.
     */
    private VirtualMachine vm;

    RemoteVmFileList(String vmxPath, VmFileAccessor fileAccessor, VirtualMachine vm) 
    {
        super(vmxPath, fileAccessor);
        this.vm = vm;
        // related files
        VirtualMachineFileLayout layout = vm.getLayout();
        String dir = PathUtil.getParentPath(vmxPath);
        // Config file names are joined to the .vmx file's parent path with a slash. Entries ending
        // in .vmx, .vmem or .vmsn are left out, and the .vmx path itself is already added by the
        // base constructor.
        for (String configFile : layout.getConfigFile()) 
        {
            String path = dir + "/" + configFile;
            if ( !path.toLowerCase(Locale.US).endsWith(".vmx")
                    && !path.toLowerCase(Locale.US).endsWith(".vmem")
                    && !path.toLowerCase(Locale.US).endsWith(".vmsn"))
                relatedFiles.add(path);
        }
    }

    @Override
    @SneakyThrows
    public synchronized void loadFilePaths() 
    {
        try {
            this.collectVmFiles(vm);
        } catch (RemoteException e) {
            GuestVmException e2 = new GuestVmException(
                    (new StringBuilder())
                            .append(
                                    "[GuestVMRemote.loadVmFilePaths] Unable to load VM files for GuestVM, ")
                            .append(this.configPath).append(". Error=").append(e.getMessage())
                            .toString());
            e2.initCause(e);
            throw e2;
        } catch (IOException e) {
            GuestVmException e2 = new GuestVmException(
                    (new StringBuilder())
                            .append(
                                    "[GuestVMRemote.loadVmFilePaths] Unable to load VM files for GuestVM, ")
                            .append(this.configPath).append(". Error=").append(e.getMessage())
                            .toString());
            e2.initCause(e);
            throw e2;
        }
    }

    @Override
    public synchronized void loadInfo() 
    {
        // Overwrites all three identifiers on each call, using the managed object reference value,
        // the VM name and the config UUID.
        vmId = vm.getMOR().getVal();
        displayName = vm.getName();
        uuid = vm.getConfig().getUuid();
    }

    private void collectVmFiles(VirtualMachine vm) throws IOException 
    {
        // The accessor is refreshed before any of the exists or listFiles calls below.
        fileAccessor.refresh();

        VirtualMachineConfigInfo config = vm.getConfig();
        VirtualMachineFileLayout layout = vm.getLayout();

        // snapshot
        VirtualMachineFileLayoutSnapshotLayout[] snapshotLayout = layout.getSnapshot();
        String snapDir = config.getFiles().getSnapshotDirectory();
        if (snapshotLayout != null) 
        {
            for (VirtualMachineFileLayoutSnapshotLayout layout1 : snapshotLayout) 
            {
                String[] myFiles = layout1.getSnapshotFile();
                if (myFiles != null) {
                    for (String path : myFiles) {
                        // Snapshot file paths are used as given, and only those the accessor
                        // reports as existing are kept. Because files is a sorted set, a path
                        // reached twice is stored once.
                        if (fileAccessor.exists(path)) {
                            files.add(path);
                            // add related for disk
                            if (path.toLowerCase(Locale.US).endsWith(".vmdk")) 
                            {
                                String dir = PathUtil.getParentPath(path);
                                // Extent names from the descriptor, minus the descriptor's own
                                // name, are joined to the descriptor's directory. Missing extents
                                // are skipped rather than failing the load.
                                for (String extent : (List<String>) readVmdkExtents(path)) 
                                {
                                    extent = dir + "/" + extent;
                                    if ( !fileAccessor.exists(extent))
                                        continue;
                                    files.add(extent);
                                }
                            }
                        }
                    }
                }
            }
        }

        // VMDK file
        VirtualMachineFileLayoutDiskLayout[] diskLayout = layout.getDisk();
        if (diskLayout != null) 
        {
            for (VirtualMachineFileLayoutDiskLayout layout1 : diskLayout)
            {
                String[] myFiles = layout1.getDiskFile();
                if (myFiles != null) 
                {
                    for (String aPath : myFiles) {

                        // Disk files get the same treatment as snapshot files: existing paths are
                        // kept, and .vmdk descriptors are expanded to their existing extents.
                        if (fileAccessor.exists(aPath)) {
                            files.add(aPath);
                            // add related for disk
                            if (aPath.toLowerCase(Locale.US).endsWith(".vmdk")) {
                                String dir = PathUtil.getParentPath(aPath);
                                for (String extent : (List<String>) readVmdkExtents(aPath)) {
                                    extent = dir + "/" + extent;
                                    if ( !fileAccessor.exists(extent))
                                        continue;
                                    files.add(extent);
                                }
                            }
                            
                        }
                    }
                }
            }
        }
        // log file
        String logDir = config.getFiles().getLogDirectory();
        String[] myFiles = layout.getLogFile();
        if (myFiles != null) 
        {
            for (String logFile : myFiles) 
            {
                // Only names ending in .log, in any case, are taken, and each is joined to the
                // config's log directory before the exists check.
                if (logFile.toLowerCase(Locale.US).endsWith(".log")) 
                {
                    String path = logDir + "/" + logFile;
                    if (fileAccessor.exists(path))
                        files.add(path);
                }
            }
        }

        // suspend files (.vmss, .std)
        String suspendDir = config.getFiles().getSuspendDirectory();
        // An entry of the suspend directory is added as returned by listFiles, without joining it
        // to the directory. It must end in .vmss or .std and exist.
        for (String file : (List<String>) fileAccessor.listFiles(suspendDir)) 
        {
            if ((file.toLowerCase(Locale.US).endsWith(".vmss")
                    || file.toLowerCase(Locale.US).endsWith(".std")) && fileAccessor.exists(file))
                files.add(file);
        }
    }
}
