/*
 * Decides which Hyper-V entries go into a backup. On a host that is not clustered, the parent
 * filter decides. On a clustered host, inclusion is judged by entry type against the backup set's
 * selected paths, which are rooted at the virtualization folder, and against the VM groups and
 * cluster groups read from the ClusterClient. A selected VM that is missing from the cluster only
 * raises a warning and is still included.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSClusterManager$ClusterGroup;
import com.ixdaria.afc.util.StringSplitter;
import com.ixdaria.obc.core.ObcModule;
import com.ixdaria.obc.core.bset.file.BackupFileFilter;
import com.ixdaria.obc.core.bset.file.BackupParent;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

/**
 * Hyper-V file filter
 */
public class HyperVFileFilter
    extends BackupFileFilter
{
    /**
     * Must be non-null before filter runs, because every check below dereferences it.
     */
    private ClusterClient clusterState = null;


    public HyperVFileFilter (ObcModule obc
                             , QuotaItem item
                             , BackupParent parentFile
                             , BackupSetEvent event
                             , HyperVFileFactory context
                             , ClusterClient clusterState)
    {
        super (obc, item, parentFile, event, false, context);
        this.clusterState = clusterState;
    }


    public boolean filter (FileEntry entry)
    {
        if (clusterState.isClustered())
        {
            // On a clustered host the parent filter is bypassed entirely.
            return isVirtualizationEntryIncluded(entry, quotaItem);
        }
        else
        {
            return super.filter(entry);
        }
    }


    public boolean isVirtualizationEntryIncluded (FileEntry entry, QuotaItem item)
    {
        // Selection paths are rooted at this folder name. For example, on Windows an entry path
        // A\B becomes Microsoft Windows Virtualization\A\B before the lookup.
        String path = "Microsoft Windows Virtualization" + File.separator + entry.getFullPath();
        boolean isInBackupSet = item.isPathIncluded(path);
        if("SERVER_TYPE".equals(entry.getExtType()) || "CLUSTER_TYPE".equals(entry.getExtType()))
        {
            return isInBackupSet;
        }
        else if("VM_TYPE".equals(entry.getExtType()))
        {
            if(isInBackupSet)
            {
                // The GUID is the text after the last backslash of the prefixed path, so
                // ...\Cluster1\abc gives abc. If there is no backslash, lastIndexOf returns -1 and
                // the whole path is used.
                MSClusterManager$ClusterGroup group = findClusterGroup(path.substring(path.lastIndexOf("\\") + 1));
                if (group == null)
                {
                    String msg = res.getMessage("VM_NOT_EXIST",
                                                entry.getExMailId());

                    eventHandler.fireWarnEvent(msg);
                }
                // Returned even when no matching VM group exists, so the entry stays in the backup
                // after the warning.
                return true;
            }
        }
        else
        {
            // This entry is a VHD file
            String[] tokens = StringSplitter.split(entry.getFullPath().trim(), "\\");
            // Only paths of the form X\Y\Virtual Hard Disks\file qualify. For example,
            // H\vm1\Virtual Hard Disks\a.vhdx gives four parts, and vm1 is checked against the
            // cluster groups. Disks that belong to a cluster group fall through to false.
            if(tokens.length == 4 && "Virtual Hard Disks".equals(tokens[2]) )
            {
                if(!isClusterGroup(tokens[1]))
                    return isInBackupSet;
            }
        }
        // Reached by unselected VMs, by disks in cluster groups and by any other path shape.
        return false;
    }


    /**
     * Linear, case-insensitive search of the VM groups by ID. Returns null when the host is not
     * clustered or when no ID matches.
     */
    public MSClusterManager$ClusterGroup findClusterGroup(String guid)
    {
        if(!clusterState.isClustered())
            return null;

        Collection all = clusterState.getVmGroups();
        for (Iterator iterator = all.iterator(); iterator.hasNext();)
        {
            MSClusterManager$ClusterGroup cgInst = (MSClusterManager$ClusterGroup) iterator.next();
            if (guid.equalsIgnoreCase(cgInst.getID()))
            {
                return cgInst;
            }
        }

        return null;
    }


    /**
     * Same search, but over the cluster groups rather than the VM groups, and it only reports
     * whether a match exists.
     */
    public boolean isClusterGroup(String vmName)
    {
        if(!clusterState.isClustered())
            return false;

        Collection vmSet = clusterState.getClusterGroups();
        for(Iterator iterator = vmSet.iterator(); iterator.hasNext();)
        {
            MSClusterManager$ClusterGroup cgInst = (MSClusterManager$ClusterGroup) iterator.next();

            if(vmName.equalsIgnoreCase(cgInst.getID()))
            {
                return true;
            }
        }
        return false;
    }
}
