/*
 * Gathers the files that make up a virtual machine stored on the local host. The constructor adds
 * the vmxf, vmsd and nvram files that sit beside the vmx config, where they exist. load() parses
 * the config once and keeps the reformatted uuid.bios value as vmDirectory and displayName as
 * vmParentPath. getFiles() parses the config again on each call and returns file info for the
 * existing disk images named by IDE or SCSI fileName entries.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import lombok.SneakyThrows;

class GuestVmLocal extends GuestVm{

    public GuestVmLocal(String sVmxPath, VmHost vmHost){
        super(sVmxPath, vmHost);

        // Drops the last three characters of the vmx path, so "dir/vm.vmx" becomes "dir/vm." and
        // then "dir/vm.vmxf". The path must therefore be at least three characters long.
        String vmxfPath = sVmxPath.substring(0, sVmxPath.length() - 3) + "vmxf";
        if (vmHost.fileExists(vmxfPath)) {
            allFiles.add(vmxfPath);
        }
        String vmsdPath = sVmxPath.substring(0, sVmxPath.length() - 3) + "vmsd";
        if (vmHost.fileExists(vmsdPath)) {
            allFiles.add(vmsdPath);
        }
        String nvramPath = sVmxPath.substring(0, sVmxPath.length() - 3) + "nvram";
        if (vmHost.fileExists(nvramPath)) {
            allFiles.add(nvramPath);
        }
    }

    @Override
    @SneakyThrows
    public synchronized void load() {
        // A non-null vmDirectory marks the config as already loaded.
        if(vmDirectory != null) {
            return;
        }
        String sUUID = null;
        String sVmParentPath = null;
        try{
            String sLocalPath = fileSystem.toLocalPath(vmxPath);
            Map mConfig = loadConfigMap(fileSystem, sLocalPath);

            for (Iterator it = mConfig.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();

                String sName = (String)entry.getKey();
                String sValue = (String)entry.getValue();

                if ("uuid.bios".equalsIgnoreCase(sName)) {
                    // put dashes at fixed positions, then drop the spaces
                    StringBuffer sbUUID = new StringBuffer(sValue);
                    // The value must be at least 30 characters long, or setCharAt throws
                    // IndexOutOfBoundsException.
                    sbUUID.setCharAt(11, '-');
                    sbUUID.setCharAt(17, '-');
                    sbUUID.setCharAt(29, '-');
                    sUUID = StringUtil.replace(sbUUID.toString(), " ", "");
                }
                else if ("displayName".equalsIgnoreCase(sName)) {
                    sVmParentPath = sValue;
                }
            }

            // Both keys are required. Because the fields are assigned only after both checks pass,
            // a failure leaves vmDirectory null, and a later load() parses again.
            if(sUUID == null) {
                throw new VmHostException("[GuestVMLocal.loadGuestVM] Cannot find uuid.bios in " + sLocalPath);
            }

            if(sVmParentPath == null) {
                throw new VmHostException("[GuestVMLocal.loadGuestVM] Cannot find displayName in " + sLocalPath);
            }

            vmDirectory = sUUID;
            vmParentPath = sVmParentPath;
        }
        catch(IOException ool){
            // initCause keeps the original IOException as the cause for callers.
            VmHostException vmHostException = new VmHostException("[GuestVMLocal.loadParameters] Failed to read from sVmxPath. Error=" + ool.getMessage());
            vmHostException.initCause(ool);
            throw vmHostException;
        }
    }
    @Override
    public ArrayList getFiles() {
        ArrayList arrFiles = new ArrayList();
        File fVmxDirectory = new File(vmxDirectory);
        String sPathInLocal = fileSystem.toLocalPath(vmxPath);
        Map mConfig = loadConfigMap(fileSystem, sPathInLocal);

        for (Iterator it = mConfig.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            String sName = (String)entry.getKey();
            String sValue = (String)entry.getValue();

            Matcher mcIDEPath = idePathPattern.matcher(sName);

            if (mcIDEPath.matches())                 {
                // Strips the trailing "fileName" to get the device prefix. For a key such as
                // ide0:0.fileName, this looks up ide0:0.deviceType.
                String sFileName = StringUtil.removeEnd(sName, "fileName");

                String sFileType = (String) mConfig.get(sFileName + "deviceType");

                // An entry is kept when it has no deviceType, when its value ends in .vmdk
                // (case-insensitive), or when its type is ide-hardDisk or disk. An .iso entry
                // typed cdrom-image is therefore skipped.
                boolean bIsDiskImageFile = sValue.toLowerCase(Locale.US).endsWith(".vmdk") || "ide-hardDisk".equalsIgnoreCase(sFileType) || "disk".equalsIgnoreCase(sFileType);
                if(sFileType == null || bIsDiskImageFile){
                    String sFinalPath = null;
                    // Absolute paths are checked as given. Relative ones are joined to the vmx
                    // directory first. Any entry whose file is not present is skipped by continue.
                    if (isAbsolutePath(sValue)) {
                        if(fileSystem.fileExists(sValue)) {
                            sFinalPath = sValue;
                        }
                        else {
                            continue;
                        }
                    }
                    else {
                        sFinalPath = new File(fVmxDirectory, sValue).getAbsolutePath();
                        if(fileSystem.fileExists(sFinalPath)) {
                            sValue = sFinalPath;
                        }
                        else {
                            continue;
                        }
                    }

                    Object fiFile = toFileInfo(sFinalPath);
                    arrFiles.add(fiFile);
                }
            }
            else {      
                Matcher mcScsiPath = scsiPathPattern.matcher(sName);
                // The SCSI branch runs only when the key did not match the IDE pattern. It applies
                // the same rules but accepts scsi-hardDisk.
                if (mcScsiPath.matches())  {
                    String sFileName = StringUtil.removeEnd(sName, "fileName");

                    String sFileType = (String) mConfig.get(sFileName + "deviceType");

                    boolean bIsDiskImageFile = sValue.toLowerCase(Locale.US).endsWith(".vmdk") || "scsi-hardDisk".equalsIgnoreCase(sFileType) || "disk".equalsIgnoreCase(sFileType);
                    if(sFileType == null || bIsDiskImageFile){
                        String sFinalPath = null;
                        if (isAbsolutePath(sValue)) {
                            if(fileSystem.fileExists(sValue)) {
                                sFinalPath = sValue;
                            }
                            else {
                                continue;
                            }
                        }
                        else {
                            sFinalPath = new File(fVmxDirectory, sValue).getAbsolutePath();
                            if(fileSystem.fileExists(sFinalPath)) {
                                sValue = sFinalPath;
                            }
                            else {
                                continue;
                            }
                        }

                        Object fiFile = toFileInfo(sFinalPath);
                        arrFiles.add(fiFile);
                    }
                }
            }
        }
        // The list may be empty. Its order follows the config map's iteration.
        return arrFiles;
    }
}
