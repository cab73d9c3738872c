/*
 * Runs as a ManagedTask once a VM's files are restored. It reads the VM's name and uuid from the
 * map that VirtualMachineFile.deleteJobDir returns for the entry's key, and logs the
 * add-to-inventory message. It then refreshes the host, finds the VM by that uuid and registers
 * it. cancel sets the shared context's cancelled flag, which run checks only before it starts.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.ManagedTask;
import com.ixdaria.obc.core.bset.file.VirtualMachineFile;

import java.util.ArrayList;
import java.util.Map;

/**
 * Once a VM's files are restored onto its host, adds the VM (by the uuid its folder node gives) to
 * the host's inventory again.
 */
public class PostRestoreVMTask implements ManagedTask
{
	private final RestoreContext context;
	private final BackupEntry entry;
	private final ArrayList vmInfoList;
	private final String vmFolderPhysical;
	private final VmHost vmHost;

	public PostRestoreVMTask(RestoreContext context, BackupEntry entry, ArrayList vmInfoList, String vmFolderPhysical, VmHost vmHost)
	{
		this.context = context;
		this.entry = entry;
		this.vmInfoList = vmInfoList;
		this.vmFolderPhysical = vmFolderPhysical;
		this.vmHost = vmHost;
	}

	public void run()
	{
		// A task cancelled before it runs does nothing; once past this check it runs to the end.
		if (context.cancelled)
			return;
		try
		{
			Map vmInfo = VirtualMachineFile.deleteJobDir(entry.getKey());
			String msg = context.messages.getMessage("VM_ADD_TO_INVENTORY", vmInfo.get("vmName"));
			context.ui.logInfo(msg);
			context.ui.logDetail(context.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", msg), "", 0);
			// The host is refreshed before the lookup, so findVm sees the host as it is after the
			// files were restored.
			vmHost.refresh();
			GuestVm vm = vmHost.findVm((String) vmInfo.get("uuid"));
			if (vm == null)
				throw new VmHostException(context.messages.getMessage("VM_NOT_EXIST", vmFolderPhysical));
			vmHost.registerVm(vm);
		}
		catch (Exception e)
		{
			// Any failure, including a VM the host does not show, is logged as an error and as a
			// detail at level -1, and run returns normally.
			String msg = context.messages.getMessage("VMWARE_REGISTER_VM_AGAINST_HYPERVISOR_FAILED");
			context.ui.logError("[PostRestoreVMTask.run] " + msg + " " + e.getMessage());
			context.ui.logDetail(msg, "", -1);
		}
	}

	public void cancel()
	{
		context.cancelled = true;
	}
}
