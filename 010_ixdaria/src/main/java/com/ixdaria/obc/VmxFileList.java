/*
 * Builds a VM's file list by reading its .vmx and .vmsd text files. The constructor adds existing
 * sibling .vmxf, .vmsd and .nvram files to the related set. loadFilePaths collects IDE and SCSI
 * disks from the .vmx and snapshot disks and state files from the .vmsd, expands each disk
 * descriptor to its extents, and ends by keeping only existing absolute paths. Each config read
 * first fetches the file to a local path through the accessor.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

class VmxFileList extends VmFileList
{    
    /**
     * The .vmx keys such as ide0:1.fileName or scsi0:0.fileName name a device's backing file. In
     * the .vmsd, keys such as snapshot0.disk0.fileName name snapshot disks and snapshot0.filename
     * names state files, the latter matched case-sensitively in lower case.
     */
    private final static Pattern ideDiskPattern = Pattern.compile("ide\\d+:\\d+\\.fileName");

    private final static Pattern scsiDiskPattern = Pattern.compile("scsi\\d+:\\d+\\.fileName");

    private final static Pattern snapshotDiskPattern = Pattern.compile("snapshot\\d+\\.disk\\d+\\.fileName");

    private final static Pattern snapshotFilePattern = Pattern.compile("snapshot\\d+\\.filename");

    VmxFileList(String vmxPath, VmFileAccessor fileAccessor) 
    {
        super(vmxPath, fileAccessor);
        
        // Drops the last three characters, so /vm/a.vmx gives /vm/a. and the siblings /vm/a.vmxf,
        // /vm/a.vmsd and /vm/a.nvram. The path must end in a three-letter extension.
        String nameBase = vmxPath.substring(0, vmxPath.length() - 3);
        String vmxf = nameBase + "vmxf";
        if (fileAccessor.exists(vmxf))
            relatedFiles.add(vmxf);

        String vmsd = nameBase + "vmsd";
        if (fileAccessor.exists(vmsd))
            relatedFiles.add(vmsd);
        
        String nvram = nameBase + "nvram";
        if (fileAccessor.exists(nvram))
            relatedFiles.add(nvram);
    }

    /*----------------------------------------------------------------------------------------*/
    
    @Override
    @SneakyThrows
    public void loadFilePaths() 
    {
        // Cleared first so that a repeated load rebuilds the list instead of adding to an old one.
        files.clear();

        try 
        {
            // handle disk entries of .vmx
            File vmxDir = new File(directory);
            Map configNvPairs = readConfigFile(fileAccessor.fetchToLocal(configPath));
            for(Iterator i = configNvPairs.entrySet().iterator(); i.hasNext();) 
            {
              Map.Entry entry = (Map.Entry) i.next();

              String key = (String) entry.getKey();
              
              String sourceFilePath = (String) entry.getValue();
              // The matching deviceType key comes from cutting fileName off the key, so
              // ide1:0.fileName looks up ide1:0.deviceType. An entry is skipped only when a
              // deviceType exists and neither it nor a .vmdk name marks a disk. So an .iso with
              // deviceType cdrom-image is dropped, while an entry with no deviceType is kept.
              if (ideDiskPattern.matcher(key).matches())
              {
                // check if device type is disk
                String deviceType = (String) configNvPairs.get(StringUtil.removeSuffix(key, "fileName") + "deviceType");
                
                boolean isDisk = sourceFilePath.toLowerCase(Locale.US).endsWith(".vmdk")
                        || "ide-hardDisk".equalsIgnoreCase(deviceType) || "disk".equalsIgnoreCase(deviceType);
                if (deviceType != null && !isDisk)
                  continue;
                files.add(sourceFilePath);

                // A relative disk name is resolved against the .vmx directory to read its
                // descriptor, and relative extent names against that descriptor's directory.
                // Extents are therefore stored absolute, while the disk entry itself may stay
                // relative until the final pass.
                String sVmdkFilePath = isAbsolutePath(sourceFilePath) ? sourceFilePath : new File(vmxDir, sourceFilePath).getAbsolutePath();
                for (Iterator j = readVmdkExtents(sVmdkFilePath).iterator(); j.hasNext();) 
                {
                  String vmdkExtentPath = (String) j.next();
                  if (!isAbsolutePath(vmdkExtentPath))
                    vmdkExtentPath = new File(new File(sVmdkFilePath).getParentFile(), vmdkExtentPath).getAbsolutePath();
                  files.add(vmdkExtentPath);
                }              
              }else if (scsiDiskPattern.matcher(key).matches())
              {
                // SCSI entries follow the IDE rules, with scsi-hardDisk in place of ide-hardDisk.
                String deviceType = (String) configNvPairs.get(StringUtil.removeSuffix(key, "fileName") + "deviceType");
                boolean isDisk = sourceFilePath.toLowerCase(Locale.US).endsWith(".vmdk")
                        || "scsi-hardDisk".equalsIgnoreCase(deviceType) || "disk".equalsIgnoreCase(deviceType);
                if (deviceType != null && !isDisk)
                  continue;
                files.add(sourceFilePath);

                String sVmdkFilePath = isAbsolutePath(sourceFilePath) ? sourceFilePath : new File(vmxDir, sourceFilePath).getAbsolutePath();
                for (Iterator j = readVmdkExtents(sVmdkFilePath).iterator(); j.hasNext();) 
                {
                    String vmdkExtentPath = (String) j.next();
                    if (!isAbsolutePath(vmdkExtentPath))
                      vmdkExtentPath = new File(new File(sVmdkFilePath).getParentFile(), vmdkExtentPath).getAbsolutePath();
                    files.add(vmdkExtentPath);
                }
              }
            }
            
            // handle .vmsd
            String vmsdFilePath = configPath.substring(0, configPath.length() - 3) + "vmsd";
            // A missing .vmsd yields an empty map, so only the .vmx disks are collected.
            configNvPairs = fileAccessor.exists(vmsdFilePath)
                    ? readConfigFile(fileAccessor.fetchToLocal(vmsdFilePath)) : Collections.EMPTY_MAP;
            for(Iterator i = configNvPairs.entrySet().iterator(); i.hasNext();) 
            {
                Map.Entry entry = (Map.Entry) i.next();
                String key = (String) entry.getKey();
                String sourceFilePath = (String) entry.getValue();
                // Snapshot disks are taken without a deviceType check and expanded like the other
                // disks.
                if (snapshotDiskPattern.matcher(key).matches()) 
                {
                    files.add(sourceFilePath);
                    String sVmdkFilePath = isAbsolutePath(sourceFilePath) ? sourceFilePath
                            : new File(vmxDir, sourceFilePath).getAbsolutePath();
                    for (Iterator j = readVmdkExtents(sVmdkFilePath).iterator(); j.hasNext();) 
                    {
                        String vmdkExtentPath = (String) j.next();
                        if (!isAbsolutePath(vmdkExtentPath))
                            vmdkExtentPath = new File(new File(sVmdkFilePath).getParentFile(), vmdkExtentPath).getAbsolutePath();
                        files.add(vmdkExtentPath);
                    }
                }else if (snapshotFilePattern.matcher(key).matches())
                {
                    // Also adds a memory file by replacing the last four characters, so
                    // a-Snapshot1.vmsn becomes a-Snapshot1.vmem. It is added unchecked, and the
                    // final pass drops it if absent.
                    files.add(sourceFilePath);
                    // remove extension
                    String vmemFFilePath = sourceFilePath.substring(0, sourceFilePath.length() - 4);
                    // add 'vmem' extension
                    
                    vmemFFilePath += "vmem";
                    files.add(vmemFFilePath);
                }
            }
            
            // keep only existing files, with relative paths resolved against the vmx directory
            List vmdkFilePaths = new ArrayList(files);
            // Iterates a copy because files changes inside the loop. A missing absolute path is
            // removed. Each relative path is removed and replaced by its absolute form under the
            // .vmx directory only if that file exists, leaving files with existing absolute paths
            // only.
            for (Iterator it = vmdkFilePaths.iterator(); it.hasNext();) {
                String sFilePath = (String) it.next();
                if (isAbsolutePath(sFilePath)) { //absolute
                    if ( !fileAccessor.exists(sFilePath)) //not exist
                        files.remove(sFilePath);
                    continue;
                }
                else //relative
                {
                    files.remove(sFilePath);
                    sFilePath = new File(vmxDir, sFilePath).getAbsolutePath();
                    if ( fileAccessor.exists(sFilePath)) //exists
                        files.add(sFilePath);
                    continue;
                }
            }
        } catch (IOException e) {
            // An IOException from fetching or reading becomes a GuestVmException naming the .vmx
            // path, thrown without a throws clause through @SneakyThrows.
            GuestVmException e2 = new GuestVmException((new StringBuilder()).append(
                    "[GuestVMLocal.loadParameters] Failed to read from ").append(configPath).toString());
            e2.initCause(e);
            throw e2;
        }
    }

    /*----------------------------------------------------------------------------------------*/

    @Override
    @SneakyThrows
    public synchronized void loadInfo()
    {
        // Returns at once when uuid is already set, so after one successful load later calls do
        // nothing.
        if(uuid != null)
          return ;
        String sUuid = null;
        String sDisplayName = null;

        try
        {
          String content = fileAccessor.fetchToLocal(configPath);
          for (Iterator i = readConfigFile(content).entrySet().iterator(); i.hasNext();)
          {
            Map.Entry entry = (Map.Entry)i.next();
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            if ("uuid.bios".equalsIgnoreCase(key))
            {
              // Puts dashes at indexes 11, 17 and 29 and then removes spaces, so 56 4d 8a 3c 5e 6f
              // 7a 8b-9c 0d 1e 2f 3a 4b 5c 6d becomes 564d8a3c-5e6f-7a8b-9c0d-1e2f3a4b5c6d. A
              // value shorter than 30 characters throws StringIndexOutOfBoundsException.
              StringBuffer sb = new StringBuffer(value);
              sb.setCharAt(11, '-');
              sb.setCharAt(17, '-');
              sb.setCharAt(29, '-');
              sUuid = StringUtil.replace(sb.toString(), " ", "");
            } else
            if ("displayName".equalsIgnoreCase(key))
              sDisplayName = value;
          }

          // These GuestVmExceptions are not IOExceptions, so they pass the catch below unchanged.
          // The fields stay unset on failure because they are assigned only after both values are
          // found.
          if (sUuid == null)
          {
            throw new GuestVmException((new StringBuilder()).append("[GuestVMLocal.loadGuestVM] Cannot find uuid.bios in ").append(content).toString());
          }
          if (sDisplayName == null)
          {
            throw new GuestVmException((new StringBuilder()).append("[GuestVMLocal.loadGuestVM] Cannot find displayName in ").append(content).toString());
          }
        }catch (IOException ioe)
        {
          GuestVmException e2 = new GuestVmException((new StringBuilder()).append("[GuestVMLocal.loadParameters] Failed to read from sVmxPath. Error=").append(ioe.getMessage()).toString());
          e2.initCause(ioe);          
          throw e2;
        }
        uuid = sUuid;
        displayName = sDisplayName;
        vmId = configPath;
    }
}
