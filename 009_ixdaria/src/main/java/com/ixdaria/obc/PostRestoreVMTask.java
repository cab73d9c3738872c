/*
 * After a virtual machine's files are restored, deletes the listed target folders and registers
 * the machine with the hypervisor again. matches ties the task to file, folder, VM-folder and
 * image restore tasks below path. run gets the configuration file location from the hypervisor and
 * reads the folder and name from the job info. It then deletes every target path except that
 * folder, and either adds the configuration to the inventory or logs instructions for manual
 * registration. Failures are logged and kept in error.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.DependentTask;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.Task;

import java.util.ArrayList;
import java.util.Map;

public class PostRestoreVMTask implements DependentTask, PostRestoreTask
{
	private final RestoreContext context;
	private RestoreJob restoreJob;
	private String path;
	private Throwable error;
	private ArrayList targetPaths;
	private HypervisorConnection hypervisor;

	public PostRestoreVMTask(RestoreContext context, RestoreJob restoreJob, ArrayList targetPaths, String relatedPath, HypervisorConnection hypervisor)
	{
		this.context = context;
		this.restoreJob = restoreJob;
		this.path = relatedPath;
		this.targetPaths = targetPaths;
		this.hypervisor = hypervisor;
	}

	public boolean matches(Task source)
	{
		if (!(source instanceof FileRestoreTask || source instanceof VmFolderTask || source instanceof FolderRestoreTask || source instanceof ImageRestoreTask))
		{
			return false;
		}
		String directory = "";
		String nextPath = ((DependentTask) source).getPath();

		// Walks up from the source's parent: with path "/vm", "/vm/disk/a" climbs to "/vm/disk"
		// and then "/vm" and matches, while "/other/a" stops at "/other".
		directory = FileOps.getParent(nextPath);
		while (directory != null)
		{
			if (directory.equals(this.path))
			{
				return true;
			}
			else if (directory.startsWith(this.path))
			{
				if (directory.length() < this.path.length())
				{
					return false;
				}
				directory = FileOps.getParent(directory);
			}
			else
			{
				break;
			}
		} //while

		return false;
	}

	public void run()
	{
		if (restoreJob == null) return;

		try
		{
			if (context.cancelled)
			{
				return;
			}
			String targetPath = restoreJob.getVmPath();

			String oldVmxPath = hypervisor.getVmxFile(targetPath);
			Map vmConfigs = VmConfigParser.parse(restoreJob.getInfo());
			String oldVmFolder = (String)vmConfigs.get("vmFolderPhysical");
			FileOps.getName(oldVmxPath);
			String separator = FileOps.getSeparator(oldVmFolder);
			// Normalised to end with the separator, because targetPaths entries are compared to it
			// by exact string equality.
			if(!oldVmFolder.endsWith(separator))
				oldVmFolder = oldVmFolder + separator;
			String vmName = (String)vmConfigs.get("vmName");
			String vmUuid = (String)vmConfigs.get("uuid");

			// delete the paths
			for (int i=0; i < targetPaths.size(); i++)
			{
				String deletePath = (String)targetPaths.get(i);
				// The machine's own folder is kept and every other listed path is logged and
				// deleted; a deletion error skips registration.
				if(deletePath.equals(oldVmFolder))
				{
					continue;
				}
				String msg = context.messages.getMessage("RS_DELETE_FILE");
				context.log.logInfo(context.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", msg, deletePath));
				context.log.logEvent(msg, deletePath, 0);
				hypervisor.deleteFolder(deletePath);
			}

			// re-register
			try
			{
				String msg;
				if(hypervisor.getInventory().isEnabled())
				{
					// add virtual machine
					msg = context.messages.getMessage("VM_ADD_TO_INVENTORY", vmName);
					context.log.logInfo(msg);
					String logMsg = context.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", msg);
					context.log.logEvent(logMsg, "", 0);

					// register the virtual machine
					hypervisor.addToInventory(oldVmxPath);
				}
				else
				{
					// display log message for user to manually re-register
					msg = context.messages.getMessage("VMWARE_MANUAL_REREGISTER", vmName, oldVmxPath);
					context.log.logInfo(msg);
					context.log.logEvent(msg, "", 0);
				}
			}
			catch (Exception e)
			{
				String errMsg = context.messages.getMessage("VMWARE_REGISTER_VM_AGAINST_HYPERVISOR_FAILED");
				context.log.logError(errMsg);
				context.log.logEvent(errMsg, "", -1);
				// Rethrown after its own log entry so the outer catch also records it in error.
				throw e;
			}

		}
		catch (Throwable e)
		{
			String errMsg = "[PostRestoreVMTask.run] Path="+path+" Throwable= "+ e.getMessage();
			context.log.logError(errMsg);

		    this.error = e;
		}
	}

	public String getPath()
	{
		return path;
	}


	public void onFinish()
	{

	}

}
