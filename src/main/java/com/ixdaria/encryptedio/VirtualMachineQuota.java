package com.ixdaria.encryptedio;

import com.ixdaria.obc.core.BackupContext;

import java.util.ArrayList;

/**
 * The virtual machines a VM backup set backs up, and how many more the account's quota allows:
 * the profile's VMWARE_QUOTA for VMware sets, MS_VM_QUOTA for Hyper-V sets, less the machines
 * the account's other sets of that type back up.
 */
public class VirtualMachineQuota
{
	/** The folders of the machines selected in the set. */
	public static ArrayList getVmIdentifiers(BackupSet backupSet)
	{
		return backupSet.getSelectedSources();
	}

	/** The paths of the Hyper-V machines selected in the set. */
	public static ArrayList getVMPaths(BackupSet backupSet)
	{
		return backupSet.getSelectedSources();
	}

	public static int getRemainingQuota(BackupContext context, BackupSet backupSet)
	{
		CdpUtil profile = context.getSettings();
		String type = backupSet.getType();
		long quota = profile.userNumber("VMware Virtualization".equals(type) ? "VMWARE_QUOTA" : "MS_VM_QUOTA");
		ArrayList sets = profile.getBackupSets();
		for (int i = 0; i < sets.size(); i++)
		{
			BackupSet other = (BackupSet) sets.get(i);
			if (type.equals(other.getType()) && !other.getId().equals(backupSet.getId()))
			{
				quota -= other.getSelectedSources().size();
			}
		}
		return (int) quota;
	}
}
