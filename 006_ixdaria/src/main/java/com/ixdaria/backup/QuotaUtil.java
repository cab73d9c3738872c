/*
 * Computes how many more VMs a virtualization backup set may use, and orders VM item lists by what
 * was backed up. Both rely on findVmGroupId to pick the first backup job time of a set, then list
 * that job's backed-up files through RestoreListCmd. getRemainingQuota subtracts the VMs counted
 * in every other set of the same type from the profile's quota for that type. sortVmsByUuid moves
 * items whose names end with a backed-up VM's uuid to the front.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.obc.core.AppContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class QuotaUtil
{

    /**
     * The set whose session id equals logicalBackupSetId is skipped so it is not counted against
     * itself. The result can be negative when other sets already use more than the quota, and an
     * unsupported type throws only after all sets have been counted.
     */
    public static int getRemainingQuota(AppContext appContext, String backupSetType, String logicalBackupSetId) throws ObcCmdException, RestoreListException, IOException
    {
        AppContext context = appContext;
        int count = 0;
        List list = context.getProfile().getBackupSets();
        for (int i = 0; i < list.size(); i++)
        {
            BackupSet bset = (BackupSet)list.get(i);
            String bsid = bset.getSessionId();
            if (bsid.equals(logicalBackupSetId))
            {
                continue;
            }
            if (backupSetType.equals(bset.getBackupType()))
            {
                count += countVmsInUse(appContext, bset, "");
            }
        }

        return getQuota(backupSetType, appContext) - count;
    }

    /**
     * Walks one set's backup listing from dir downward. VMFOLDER_NODE entries count one each
     * without descending into them. VM_TYPE entries count one unless their path is the ignored VM
     * path. Other directories are searched recursively. For example, a root with one folder node,
     * one VM and a directory holding two VMs gives 1 + 1 + 2 = 4, and a set with no job time
     * counts 0.
     */
    private static int countVmsInUse(AppContext appContext, BackupSet bset, String dir) throws ObcCmdException, RestoreListException, IOException
    {
        String sessionId = bset.getSessionId();
        String dateNodeId = findVmGroupId(appContext, sessionId);
        if (dateNodeId == null)
        {
            return 0;
        }

        int count = 0;

        for (BackupFileEntry bfe : (Collection<BackupFileEntry>) RestoreListCmd.listBackupFiles(appContext, dir, sessionId, dateNodeId, "ALL", ""))
        {
            if ("VMFOLDER_NODE".equals(bfe.getType()))
            {
                count++;
            }
            else if ("VM_TYPE".equals(bfe.getType()))
            {
                if (MSVMBackupHelper.IGNORED_VM_PATH.equals(bfe.getPath()))
                {
                    continue;
                }
                count++;
            }
            else if (bfe.isDirectory())
            {
                count += countVmsInUse(appContext, bset, bfe.getPath());
            }
        }
        return count;
    }

    private static int getQuota(String backupSetType, AppContext appContext)
    {
        // Only these two backup type strings have a quota; any other type throws RuntimeException.
        if (backupSetType.equals("VMware Virtualization"))
        {
            return appContext.getProfile().getVmwareVmQuota();
        }
        else if (backupSetType.equals("Microsoft Windows Virtualization"))
        {
            return appContext.getProfile().getHyperVVmQuota();
        }
        else
        {
            throw new RuntimeException("QuotaUtil does not support the backupset type of " + backupSetType);
        }
    }

    /**
     * Takes the first entry of the set's backup dates and the first job time under it, and returns
     * null when either list is empty, which callers treat as nothing backed up.
     */
    private static String findVmGroupId(AppContext appContext, String sessionId) throws ObcCmdException, RestoreListException, IOException
    {
        String dateNodeId = null;
        BackupDateList dates = RestoreListCmd.listBackupDates(appContext, sessionId);
        if (dates.size() > 0)
        {
            NodeEntry jobNe = (NodeEntry) dates.get(0);
            BackupTimeList times = RestoreListCmd.listBackupJobTimes(appContext, sessionId, jobNe.getId());
            if (times.size() > 0)
            {
                NodeValue dateNv = (NodeValue)times.get(0);
                dateNodeId = dateNv.getId();
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
        return dateNodeId;
    }

    /**
     * Reorders items in place. When no job time is found the list is left unchanged, and
     * exceptions raised while reordering are caught and not rethrown.
     */
    public static void sortVmsByUuid(AppContext appContext, String sessionId, List items)
    {
        String dateNodeId = null;
        try
        {
            dateNodeId = findVmGroupId(appContext, sessionId);
        }
        catch (Exception e)
        {
        }

        if (dateNodeId == null)
        {
            // bail out
            return;
        }

        try
        {
            List tmp = new ArrayList(items.size());
            List other = new ArrayList(items.size());

            for (BackupFileEntry resName : (Collection<BackupFileEntry>) RestoreListCmd.listBackupFiles(appContext, "", sessionId, dateNodeId, "ALL", ""))
            {
                Collection<BackupFileEntry> bfcList =
                    (Collection<BackupFileEntry>) RestoreListCmd.listBackupFiles(appContext, resName.getPath(), sessionId, dateNodeId, "ALL", "");
                for (BackupFileEntry bfc : bfcList)
                {
                    // Entries with no uuid in their metadata are skipped. Each uuid moves at most
                    // one item, the first one that ends with it, and removing that item keeps it
                    // from matching again.
                    Map vmMetaData = VmMetaUtil.parseMeta(bfc.getMetaData());
                    String backingUuid = (String) vmMetaData.get("uuid");
                    if (backingUuid == null)
                    {
                        continue;
                    }

                    for (int i = 0; i < items.size(); i++)
                    {
                        String fqrp = (String)items.get(i);
                        if (fqrp.endsWith(backingUuid))
                        {
                            tmp.add(fqrp);
                            items.remove(fqrp);
                            break;
                        }
                    }
                }
            }

            // copy over any VM`s that weren't matched
            for (int i = 0; i < items.size(); i++)
            {
                other.add((String)items.get(i));
            }

            // Matched items come first in listing order, then the unmatched ones in their original
            // order; for example, items [a-u2, b-u9, c-u1] with uuids listed u1 then u2 become
            // [c-u1, a-u2, b-u9].
            items.clear();

            // copy the sorted set
            for (int i = 0; i < tmp.size(); i++)
            {
                items.add((String)tmp.get(i));
            }

            // copy the unsorted VM`s back
            for (int i = 0; i < other.size(); i++)
            {
                items.add((String)other.get(i));
            }
        }
        catch (Exception e)
        {
        }
    }
}
