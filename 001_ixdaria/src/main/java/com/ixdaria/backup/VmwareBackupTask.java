/*
 * Runs a VMware backup: it opens the vCenter connection, starts the server-side and local-copy
 * runner threads, and loads a tree of VM nodes. It then backs up each VM through two passes.
 * runBackupPass reads the existing backup files into the tree. backupFiles spools a server pass
 * and then a local pass for the VM's snapshot tree, with the two runners consuming the files on
 * their own threads. Several pieces of state are shared across methods: accessFailed is raised by
 * handleEvent and cleared at the start of each pass, and linked files wait in serverFiles and
 * localFiles until their target node is known. runBackup must run first, because it sets
 * vmManager, localTask and serverTask, which every later step reads.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.LogEvent;
import com.ixdaria.afc.util.FileSystemUtil;
import com.ixdaria.afc.util.Gate;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.obc.core.bset.file.BackupFileSet;
import com.ixdaria.obc.core.bset.file.BackupRunner;
import com.ixdaria.obc.core.bset.rpc.RequestGenerator;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Backs up VMware virtual machines.
 */
class VmwareBackupTask implements LogFlags, OperationListener
{
	/**
	 * Connection set in runBackup; it stays null until then, so classifyVm, checkVddkSupport and
	 * the snapshot methods rely on runBackup having run.
	 */
	private VCenterConnection		vmManager;
	/**
	 * Local-copy runner taken from context.localRunnable; null when there is no local copy, in
	 * which case local retries and pass calls are skipped.
	 */
	private MessageBackupContext	localTask;
	/**
	 * Server-side runner taken from context.serverRunnable; a null value makes spoolFlag reject
	 * server files and ends server retries.
	 */
	private MessageBackupSession	serverTask;
	/**
	 * Server-side files with a link target, held by addFile until findAndRemoveFile or removeFiles
	 * attaches them to a node.
	 */
	private ArrayList				serverFiles;
	/**
	 * Local-copy counterpart of serverFiles, filled and drained by the same methods with inLocal
	 * set.
	 */
	private ArrayList				localFiles;
	/**
	 * Set by handleEvent on an "accessFail" entry. runBackupPass, backupVmSafe and backupFiles
	 * clear it before their work, waitForTask reads it to cancel a runner, and the two pass
	 * methods read it to build their result.
	 */
	private boolean					accessFailed;
	/**
	 * Holds the inSkipCheckSum value of the most recent startTask call.
	 */
	private boolean					forceFlag;
	/**
	 * Shared backup state: file sets, runners, messages, event handler and the aborted flag that
	 * every loop here polls.
	 */
	private final BackupContext		context;
	
	/**
	 * Creates a VMware backup task object.
	 */
	public VmwareBackupTask(BackupContext inContext)
	{
		context        = inContext;
		// The connection is not available yet; runBackup assigns it before any VM work.
		vmManager      = null;
		serverFiles    = new ArrayList();
		localFiles     = new ArrayList();
		accessFailed   = false;
		forceFlag      = false;
	}
	
	/**
	 * Waits until the background threads finished the job.
	 */
	protected void waitForTasks(boolean inAccessCheck)
	{
		// The server runner is waited on before the local one, so the local wait starts only after
		// the server pass has finished or the backup was aborted.
		if (serverTask != null)
			waitForTask(serverTask, inAccessCheck);
		if (localTask != null)
		{
			// Pending local entries are flushed before the wait, because the wait only ends once
			// the local runner reports it is finished.
			context.localFileSet.flushPending();
			waitForTask(localTask, inAccessCheck);
		}
	}
	
	/**
	 * Waits until the background thread finished the job.
	 */
	protected void waitForTask(BackupRunner inTask, boolean inAccessCheck)
	{
		// A missing runner means nothing to wait for; backupFiles may call this before runBackup
		// has set both runners.
		if (inTask == null)
			return;
		// initial delay before polling the task
		try { Thread.sleep(2000); }
		catch(InterruptedException e) { }
		// There is no timeout: only the aborted flag or the runner finishing ends the loop.
		// Example: with a 2 s start delay and 1 s polls, a runner that finishes at 3.5 s is seen
		// at the 4 s check.
		while(true)
		{
			// cancel is sent on every poll while the flag stays set, not once, until the runner
			// reports it is finished.
			if (inAccessCheck && accessFailed)
				inTask.cancel();
			try { Thread.sleep(1000); }
			catch(InterruptedException e) { }
			if (context.aborted || inTask.isFinished())
				break;
		}
	}
	
	/**
	 * Runs a file spooler for the given file set.
	 */
	protected void startTask(BackupNodeBase inNodeFactory,
			BackupFileSet inTaskContext, boolean inRemote, BackupNodeTree inPath,
			boolean inSkipCheckSum)
		throws IOException
	{
		// An aborted backup starts no new spooling, so the waits that follow in backupFiles return
		// on the same flag.
		if (context.aborted)
			return;
		// backupFiles passes null for a side that is disabled or already done; no spooler is built
		// for it.
		if (inTaskContext == null)
			return;
		// The inRemote flag chosen by the caller goes straight to the spooler. backupFiles passes
		// false for the server pass and !seedLoad for the local pass.
		FileSpooler spooler = new FileSpooler(inTaskContext,
				inNodeFactory, context.eventHandler, inRemote, inPath,
				inSkipCheckSum);
		forceFlag = inSkipCheckSum;
		spooler.spool(context.backupSet,
				context.backupSet.getSpoolerOptions());
	}
	
	/**
	 * Runs the server pass and then the local pass for a node tree.
	 */
	protected void backupFiles(NodeFactory inNodeFactory, BackupFileSet inLocal,
			BackupFileSet inRemote, BackupNodeTree inPath, Object inAccessInfo)
		throws IOException
	{
		// Set when the server runner asks for a retry. The local pass is then skipped for this
		// round and backupVmQuota's loop runs the rounds again.
		boolean background = false;
		boolean access     = false;
		// Access checking is enabled only when the caller passes access info, the VM object from
		// backupVmCopies. The root-level call in runBackup passes null, so its waits never cancel
		// on access failures.
		if (inAccessInfo != null)
		{
			accessFailed = false;
			access       = true;
		}
		if (inRemote != null)
		{
			if (serverTask != null)
			{
				// The access context and beginPass are set before spooling so the server runner
				// starts a fresh pass for this VM.
				serverTask.setAccessContext(inAccessInfo);
				serverTask.beginPass();
			}
			// Server pass: the remote flag is false and checksums are checked (inSkipCheckSum
			// false), unlike the local pass below.
			startTask(inNodeFactory, inRemote, false, inPath, false);
			waitForTasks(access);
			// A retry request from the server runner must be read after the wait, once the pass
			// has completed.
			if (serverTask != null && serverTask.needsRetry())
				background = true;
		}
		if (inLocal != null)
		{
			if (background)
			{
				// The local runner is told the pass is skipped, and nothing else is spooled this
				// call. Example: the server needs a retry and the local runner does not, so
				// backupVmQuota keeps inRemote, clears inLocal, and the next round is server only.
				if (localTask != null)
					localTask.skipPass();
				return;
			}
			if (localTask != null)
			{
				localTask.setAccessContext(inAccessInfo);
				localTask.beginPass();
			}
			// Local pass: the remote flag is !seedLoad and checksum checking is skipped.
			startTask(inNodeFactory, inLocal,
					!context.seedLoad, inPath, true);
			waitForTasks(access);
		}
	}
	
	/**
	 * Backs up a VM, logging an error if the backup fails.
	 */
	protected void backupVm(NodeFactory inNodeFactory, BackupNodeTree inVm)
	{
		BackupNodeInfo vm = inVm.getNode();
		
		// Ignored VMs are skipped silently, without a log entry.
		if (vm.isIgnored())
			return;
		
		// Any exception from the quota, snapshot or spooling path is logged with the VM label and
		// reason. The exception does not propagate, so runBackup's timer loop goes on with the
		// next VM.
		try
		{
			backupVmQuota(inNodeFactory,
					context.localFileSet,
					context.remoteFileSet, inVm);
		}
		catch(Exception e)
		{
			logError(context.messages.getMessage("VMWARE_VM_BACKUP_ERROR")+" "+
					context.messages.getMessage("VIRTUAL_MACHINE")+
					" = \""+inNodeFactory.getVmLabel(inVm)+"\""+
					" "+context.messages.getMessage("REASON")+
					" = \""+e.getMessage()+"\"");
		}
	}
	
	/**
	 * Keep separate lists of VMs using VMware API and VDDK.
	 */
	protected void classifyVm(BackupNodeTree inVm,
			ArrayList inVmNetwork, ArrayList inVmDisk)
	{
		// When the choice is not selectable per VM, every VM follows the global VDDK setting and
		// its existing backup copies are not consulted.
		if (!vmManager.isVddkSelectable())
		{
			if (vmManager.isVddkEnabled())
				inVmDisk.add(inVm);
			else
				inVmNetwork.add(inVm);
			return;
		}
		BackupNodeInfo vm = inVm.getNode();
		// false selects the server-side copy and true the local one, the same pairing spoolPaths
		// uses with inRemote and inLocal.
		BackupFile full   = vm.getFullFile(false);
		BackupFile delta  = vm.getFullFile(true);
		// The parent node holds the VM entry. For a template parent the entry is a
		// VddkVirtualMachine wrapping the plain VM object, so both forms are kept for the swap
		// below.
		BackupNodeInfo tmpl = inVm.getParent().getNode();
		boolean vddkFull  = false;
		boolean vddkDelta = false;
		VddkVirtualMachine owner = null;
		VirtualMachineObject tmplVm = null;
		if (tmpl.isVmTemplate())
		{
			owner  = (VddkVirtualMachine)tmpl.getEntry();
			tmplVm = owner.getVirtualMachine();
		}
		else
			tmplVm = (VirtualMachineObject)tmpl.getEntry();
		
		// VDDK is used only when it is enabled, a VddkVirtualMachine exists, and verifyAccess does
		// not fail with an error the connection classifies as unsupported. Other access errors
		// leave useVddk true, and checkVddkSupport checks access again later.
		boolean useVddk = vmManager.isVddkEnabled();
		
		if (owner == null)
			useVddk = false;
		else if (useVddk)
		{
			try
			{
				owner.verifyAccess(false, false);
			}
			catch(Exception e)
			{
				if (vmManager.isVddkUnsupportedError(e.getMessage()))
				{
					logInfo(context.messages.getMessage(
							"VMWARE_VDDK_BACKUP_NOT_SUPPORT")+" "+
							context.messages.getMessage("VIRTUAL_MACHINE")+
							" = \""+inVm.getParent().getNode().
							getDisplayName()+"\""+
							" "+context.messages.getMessage("REASON")+
							" = \""+e.getMessage()+"\"", true);
					useVddk = false;
				}
			}
		}
		// Each existing copy overrides the default. If a copy's extension type says VDDK while the
		// default says otherwise (or the reverse), that side is flipped to match the copy.
		vddkFull  = useVddk;
		vddkDelta = useVddk;
		if (full != null && VmFileType.VddkVm.toString().equals(
				full.getExtType()) != vddkFull)
			vddkFull = !vddkFull;
		if (delta != null && VmFileType.VddkVm.toString().equals(
				delta.getExtType()) != vddkDelta)
			vddkDelta = !vddkDelta;
		// Example: useVddk is true, the server copy has a non-VDDK extension type and there is no
		// local copy. Then vddkFull is false and vddkDelta is true, the two differ, and the split
		// below runs.
		if (vddkFull == vddkDelta)
		{
			if (vddkDelta)
			{
				// The parent entry is swapped to the wrapper or the plain object so later steps
				// see the API chosen here.
				inVm.getParent().getNode().setEntry(owner);
				inVmDisk.add(inVm);
			}
			else
			{
				inVm.getParent().getNode().setEntry(tmplVm);
				inVmNetwork.add(inVm);
			}
			return;
		}

		// the existing copies are inconsistent:
		// create two copies, one that will be backed up using VMware API
		// while the other using VDDK API
		BackupNodeTree copy = inVm.copy();
		if (vddkFull)
		{
			inVm.getParent().getNode().setEntry(owner);
			inVmDisk.add(inVm);
			copy.getParent().getNode().setEntry(tmplVm);
			inVmNetwork.add(copy);
		}
		else
		{
			inVm.getParent().getNode().setEntry(tmplVm);
			inVmNetwork.add(inVm);
			copy.getParent().getNode().setEntry(owner);
			inVmDisk.add(copy);
		}
		inVm.markChecked(true);
		copy.markChecked(false);
	}
	
	/**
	 * Logs that a VM is skipped, with an optional reason.
	 */
	protected void logSkipVm(BackupNodeTree inVm,
			String inKey, String inMsg)
	{
		String log = inKey;
		// The suffix is added only when exactly one side is checked, that is, for the halves of a
		// VM split by classifyVm.
		if (inVm.isChecked(false) != inVm.isChecked(true))
		{
			if (inVm.isChecked(false))
				log += " ("+context.messages.getMessage(
						"VMWARE_VM_BACKUP_SKIP_LOCAL")+")";
			else
				log += " ("+context.messages.getMessage(
						"VMWARE_VM_BACKUP_SKIP_REMOTE")+")";
		}
		log += " "+context.messages.getMessage("VIRTUAL_MACHINE")+
				" = \""+inVm.getNode().getDisplayName()+"\"";
		// A null or empty reason leaves out the reason clause.
		if (inMsg != null && !"".equals(inMsg))
			log += " "+context.messages.getMessage("REASON")+
					" = \""+inMsg+"\"";
		logError(log);
	}
	
	/**
	 * Excludes the entry if VDDK is not available.
	 */
	protected void checkVddkSupport(ArrayList inVmNetwork,
			ArrayList inVmDisk)
	{
		// Without VDDK support, every VM routed to VDDK is logged as skipped and the list is
		// emptied. The reason given depends on whether VDDK is enabled.
		if (!vmManager.isVddkSupported())
		{
			if (vmManager.isVddkEnabled())
			{
				for (BackupNodeTree vm : (ArrayList<BackupNodeTree>)inVmDisk)
					logSkipVm(vm, context.messages.getMessage(
							"VMWARE_VM_BACKUP_SKIP_VDDK"),
							context.messages.getMessage(
							"VMWARE_VDDK_NOT_SUPPORT"));
				inVmDisk.clear();
			}
			else
			{
				for (BackupNodeTree vm : (ArrayList<BackupNodeTree>)inVmDisk)
					logSkipVm(vm, context.messages.getMessage(
							"VMWARE_VM_BACKUP_SKIP_VDDK"),
							context.messages.getMessage(
							"VMWARE_VDDK_NOT_ENABLE"));
				inVmDisk.clear();
			}
		}
		// The remaining VDDK VMs must have a template parent and pass verifyAccess. Others are
		// hidden, and hidden VMs are skipped when runBackup queues timers.
		for (BackupNodeTree inVm : (ArrayList<BackupNodeTree>)inVmDisk)
		{
			BackupNodeInfo vm = inVm.getParent().getNode();
			if (!vm.isVmTemplate())
			{
				logSkipVm(inVm, context.messages.getMessage(
						"VMWARE_VM_BACKUP_SKIP_VDDK"),
						context.messages.getMessage("VMWARE_VDDK_NOT_SUPPORT"));
				inVm.hide();
				continue;
			}
			try
			{
				((VddkVirtualMachine)vm.getEntry()).verifyAccess(false, false);
			}
			catch(Exception e)
			{
				logSkipVm(inVm, context.messages.getMessage(
						"VMWARE_VM_BACKUP_SKIP_VDDK"), e.getMessage());
				inVm.hide();
			}
		}
	}
	
	/**
	 * Backup the VM file if it is within quota.
	 */
	protected void backupVmQuota(NodeFactory inNodeFactory, BackupFileSet inLocal, BackupFileSet inRemote,
			BackupNodeTree inVm)
		throws VddkException, IOException
	{
		// no node
		if (inVm == null || inVm.getNode() == null)
			return;
		BackupNodeInfo vm = inVm.getNode();
		
		// Unselected VMs are skipped before any quota message is built.
		if (!vm.isSelected())
			return;
		// The quota message is built once and used for either side.
		String failed = context.messages.getMessage("SKIP_BACKUP_VM",
				inNodeFactory.getVmLabel(inVm))+" "+
				context.messages.getMessage("REASON")+" = \""+
				context.messages.getMessage("VM_QUOTA_EXCEEDED")+"\"";
		// A side marked by runBackup's quota check is dropped here before any snapshot is taken.
		// The local message is wrapped with the local-copy label.
		if (inRemote != null && vm.isMarked(false))
		{
			inRemote = null;
			logError(failed);
		}
		if (inLocal != null && vm.isMarked(true))
		{
			inLocal = null;
			logError(context.messages.getMessage("BS_GENERAL_MSG",
					context.messages.getMessage("BS_LOCAL_COPY"),
					failed));
		}
		// The local pass state is reset once per VM, before the retry rounds.
		if (localTask != null)
			localTask.resetPass();
		// Each round backs up the sides still pending. Server retries come from
		// serverTask.needsRetry and local retries from localTask.needsRetry. A local retry skips
		// the clear of inLocal, and the loop ends once both sides are null.
		while(true)
		{
			if (context.aborted)
				return;

			// both server and local backup are disabled
			if (inLocal == null && inRemote == null)
				return;
			// Access context from the previous round is cleared before backupVmCopies sets it
			// again through backupFiles.
			if (serverTask != null)
				serverTask.setAccessContext(null); // clean up flags
			if (localTask != null)
				localTask.setAccessContext(null);
			// The cleanup-temp-files setting becomes inVddkBackup, which decides whether spooled
			// disk files are deleted afterwards.
			backupVmCopies(inNodeFactory, inLocal, inRemote, inVm,
					context.backupSet.isCleanupTempFiles());
			if (serverTask == null || !serverTask.needsRetry())
				inRemote = null; // done with server backup
			if (localTask != null && localTask.needsRetry())
				continue;
			inLocal = null; // done with local backup
		}
	}

	/**
	 * Performs backup on a VM, using a combination of
	 * VMware API and VDDK API.
	 */
	protected void backupVmCopies(NodeFactory inNodeFactory, BackupFileSet inLocal, BackupFileSet inRemote,
			BackupNodeTree inVm, boolean inVddkBackup)
		throws VddkException, IOException
	{
		// The parent node carries the VM entry, which is either a wrapper (template) or the plain
		// object as classifyVm set it.
		BackupNodeInfo vol = inVm.getParent().getNode();
		String volName = vol.getDisplayName();
		boolean skipVm = false;
		boolean useVddk = vol.isVmTemplate();
		// The halves of a split VM each drop one side here, so they never back up the same side
		// twice.
		if (inVm.isChecked(false))
			inRemote = null;
		if (inVm.isChecked(true))
			inLocal = null;

		// a new snapshot will not be taken until the previous one is removed
		String snapName        = vmManager.getSnapshotName();
		String snapDescription = vmManager.getSnapshotDescription();
		VirtualMachineObject vm = (VirtualMachineObject)vol.getEntry();
		if (vmManager.hasSnapshot(vm, snapName))
			vmManager.removeSnapshot((VirtualMachineObject)vol.getEntry(), snapName);
		
		// The VM session opened here is always closed in the finally block below, even after an
		// exception.
		vol.beginVmSession();
		BackupNodeTree snapshot;
		// Each round starts from new trees so children merged in a failed round do not carry over.
		// The first failure only sets skipVm. The VM is given up when a later round fails or cannot
		// restore its handle.
		while(true)
		{
			snapshot = inNodeFactory.newTree();
			if (context.aborted)
				break;
			// On the first round prepareSpool returns true even when the handle cannot be
			// restored. It fails only on a repeat round.
			if (!prepareSpool(vol, volName, skipVm))
			{
				skipVm = true;
				break;
			}
			spoolPaths(vol, inLocal, inRemote);
			// The filtered tree receives the paths found by spoolFromOther and is then merged into
			// snapshot. A failure at either step leads to another round.
			BackupNodeTree filtered = inNodeFactory.newTree();
			if (spoolFromOther(inNodeFactory, vol,
					filtered, inLocal, inRemote) &&
					mergeVmChildren(snapshot, filtered, volName))
			{
				skipVm = false;
				break;
			}
			// try again once; the VM is skipped after a second failure or once its handle cannot be restored
			if (skipVm)
			{
				logError(context.messages.getMessage(
						"VMWARE_BACKUP_SKIP", volName));
				break;
			}
			skipVm = true;
		}
		// The entry is read again because prepareSpool may have replaced it with a restored
		// handle.
		vm = (VirtualMachineObject)vol.getEntry();
		try
		{
			// a snapshot is created if backup is permitted
			if (!context.aborted && !skipVm)
			{
				// useVddk is passed as inNoMem. For a VDDK backup a failed snapshot throws
				// VddkException, and the finally block still runs cleanup.
				createSnapshot(vm, snapName,
						snapDescription, useVddk);

				if (useVddk)
					snapshot.enableVddk();
				// The reminder is logged for a non-template VM that still has no snapshot after
				// createSnapshot.
				if (!vm.isTemplate() && !vm.hasSnapshot())
					logInfo(context.messages.getMessage(
							"VM_REMIND_NOT_POWER_ON_VM", volName), true);
				// The VM node's attached backup files are copied to the snapshot root so the
				// passes below see them.
				copyFiles(inVm.getNode(), snapshot.getNode());
			
				// server and local backup
				backupFiles(inNodeFactory, inLocal, inRemote, snapshot, vm);
				
				// we must wait before the snapshot can be deleted properly
				while (!context.aborted && !vmManager.isIdle())
				{
					Gate gate = new Gate();
					gate.pause(500);
				}
			}
		}
		finally
		{
			// removeSnapshot does nothing when no snapshot exists, for example after a skip or a
			// failed create.
			removeSnapshot(vm, snapName);
		
			// delete the spooled disk files
			if (inVddkBackup)
				deleteFile(vm);
			vol.endVmSession();
		}
	}
	
	/**
	 * Reloads the VM object from its handle.
	 */
	protected boolean prepareSpool(
			BackupNodeInfo inVol, String inVolName, boolean inSkipVm)
	{
		// restoreHandle is asked for a fresh object for the current entry. A null result keeps the
		// old entry.
		VirtualMachineObject vm = (VirtualMachineObject)
				vmManager.restoreHandle(inVol.getEntry());
		if (vm != null)
			inVol.setEntry(vm);
		else if (inSkipVm)
		{
			logError(context.messages.getMessage(
					"VMWARE_SPOOLING_FAILED")+" ("+inVolName+")");
			logError(context.messages.getMessage(
					"VMWARE_BACKUP_SKIP", inVolName));
			return false;
		}
		return true;
	}

	/**
	 * Marks the full files of the VM that the background tasks accept.
	 */
	protected void spoolPaths(BackupNodeInfo inVol,
			BackupFileSet inLocal, BackupFileSet inRemote)
	{
		// A 1 s pause runs before the runners are asked whether they accept the files.
		Gate gate = new Gate();
		gate.pause(1000);
		// The server copy is marked full-checked and the local copy delta-checked when the
		// matching runner accepts that file.
		if (inRemote != null && spoolFlag(
				inVol.getFullFile(false), false))
			inVol.markFullChecked();
		if (inLocal != null && spoolFlag(
				inVol.getFullFile(true), true))
			inVol.markDeltaChecked();
	}

	/**
	 * Builds a node tree for the VM and runs a backup pass on it.
	 */
	protected boolean spoolFromOther(NodeFactory inNodeFactory,
			BackupNodeInfo inVol, BackupNodeTree inVm,
			BackupFileSet inLocal, BackupFileSet inRemote)
	{
		// A fresh source node is built from the VM node, registered with the factory, and placed
		// under a new tree. A snapshot pass then runs over it into inVm, so raw and independent
		// disks are skipped there.
		BackupNodeTree source = inNodeFactory.createNode(inVol);
		String sourceName = inNodeFactory.getVmLabel(source);
		String log = context.messages.getMessage(
				"VMWARE_SPOOLING_FROM", sourceName);
		if (inVol.isVmTemplate())
			log += " ("+context.messages.getMessage(
					"VMWARE_VDDK_LABLE")+")";
		logInfo(log, true);
		inNodeFactory.addSource(source);
		BackupNodeTree snapshot = inNodeFactory.newTree();
		snapshot.appendChild(source);
		return runBackupPass(inNodeFactory, inLocal, inRemote,
				snapshot, inVm, true);
	}
	
	/**
	 * Merges the VM files of two different sources into the current source.
	 */
	protected boolean mergeVmChildren(BackupNodeTree inSrc,
			BackupNodeTree inTrg, String inVolName)
		throws VddkException
	{
		// The children are taken from the filtered tree. Null means nothing was produced, and the
		// VM is logged as skipped.
		BackupNodeTree[] children = inTrg.takeChildrenOfRoot();
		if (children == null)
		{
			logError(context.messages.getMessage(
					"VMWARE_BACKUP_SKIP", inVolName));
			return false;
		}
		for (int i=0; i<children.length; i++)
			inSrc.appendChild(children[i]);
		try
		{
			// The merged disk files are spooled. An access failure reported during spooling makes
			// the merge fail so backupVmCopies retries.
			if (!backupVmSafe(inSrc))
				return false;
		}
		catch (VddkException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			handleEvent(new LogEntry("accessFail", null,
					inVolName, null, new String[] { "doBackupVm" }));
			return false;
		}
		return true;
	}
	
	/**
	 * Creates a snapshot for the VM. A failure is fatal only for
	 * VDDK backups.
	 */
	protected void createSnapshot(VirtualMachineObject inVm,
			String inSnapName, String inSnapDescription, boolean inNoMem)
		throws VddkException
	{
		// Nothing is done for a null VM or when a snapshot already exists.
		if (inVm == null || inVm.hasSnapshot())
			return;
		boolean quiesce = true;
		boolean memory  = true;
		if (inNoMem)
		{
			quiesce = false;
			memory  = true;
		}
		else if (inVm.hasGuestTools() && inVm.isGuestToolsRunning())
		{
			quiesce = false;
		}
		String volName = inVm.getName();
		// Templates and VMs with snapshots disabled get no snapshot and no log entry.
		if (inVm.isTemplate() || inVm.isSnapshotDisabled())
			return;
		String desc = context.messages.getMessage(
				"VMWARE_BACKUP_VM_TAKE_SNAPSHOT_STARTED",
				volName);
		logInfo(context.messages.getMessage(
				"BS_GENERAL_MSG_WITH_SYMBOL", desc), true);
		try
		{
			vmManager.createSnapshot(inVm, inSnapName, inSnapDescription, inNoMem);
			logInfo(context.messages.getMessage(
					"VMWARE_SNAPSHOT_CREATED")+" "+
					context.messages.getMessage("VIRTUAL_MACHINE")+
					" = \""+volName+"\"", true);
		}
		catch(Exception e)
		{
			// The snapshot state is cleared so removeSnapshot later does nothing for this VM.
			inVm.clearSnapshot();
			// Only a VDDK backup (inNoMem) treats the failure as fatal. Otherwise a warning is
			// logged and the backup goes on without a snapshot.
			if (inNoMem)
			{
				String msg = context.messages.getMessage(
						"VMWARE_BACKUP_VM_TAKE_SNAPSHOT_FAILED")+" "+
						context.messages.getMessage("ERROR")+
						" = \""+e.getMessage()+"\"";
				throw new VddkException(msg);
			}
			else
				logWarnReason(context.messages.getMessage(
						"VMWARE_BACKUP_VM_TAKE_SNAPSHOT_FAILED")+" "+
						context.messages.getMessage("VIRTUAL_MACHINE")+
						" = \""+volName+"\"", e.getMessage());
		}
	}
	
	/**
	 * Removes a snapshot after finished using it.
	 */
	protected void removeSnapshot(VirtualMachineObject inVm, String inSnapName)
	{
		// The snapshot is removed only when the VM reports one.
		if (inVm == null || !inVm.hasSnapshot())
			return;
		String volName = inVm.getName();
		String desc = context.messages.getMessage(
				"VMWARE_REMOVING_SNAPSHOT")+" ("+volName+")";
		logInfo(context.messages.getMessage(
				"BS_GENERAL_MSG_WITH_SYMBOL", desc), true);
		try
		{
			vmManager.removeSnapshot(inVm, inSnapName);
			logInfo(context.messages.getMessage(
					"VMWARE_SNAPSHOT_REMOVED")+" "+
					context.messages.getMessage("VIRTUAL_MACHINE")+
					" = \""+volName+"\"", true);
		}
		catch(Exception e)
		{
			logWarnReason(context.messages.getMessage(
					"VMWARE_SNAPSHOT_REMOVE_FAILED")+" "+
					context.messages.getMessage("VIRTUAL_MACHINE")+
					" = \""+volName+"\"", e.getMessage());
		}
	}

	/**
	 * Runs the backup.
	 */
	protected void runBackup()
		throws VddkException, IOException, InterruptedException
	{
		if (context.aborted)
			return;

		// Initialize the VMware API.
		vmManager = (VCenterConnection)BackupContext.getConnection(context);
		// This task is registered with the connection through setProxy.
		vmManager.setProxy(this);
		vmManager.initVddk();

		// Both runners are taken from the context here; each is null when its file set is absent.
		localTask  = (MessageBackupContext)context.localRunnable;
		serverTask = (MessageBackupSession)context.serverRunnable;
		boolean completed = false;
		try
		{
			NodeFactory nodeFactory = (NodeFactory)newBackupTask();
			
			Thread backupThread = null;
			boolean failed = false;

			// read the files from the server
			logInfo(context.messages.getMessage("VMWARE_SPOOLING_SERVER",
					BackupContext.getConnection(context).getHostName()), true);
			nodeFactory.open(context.bsetKey);
			BackupNodeTree rootPath = nodeFactory.loadRoot();

			// Quotas count VMs. Each side's counter is lowered as VMs are assigned to it below.
			int localQuota = BackupContext.getQuota(context).getLocalQuota();
			int remoteQuota = BackupContext.getQuota(context).getRemoteQuota();
			// Remote backup starts two threads: one runs the server runner and one runs the
			// request dispatcher. A 500 ms pause follows their start.
			if (context.remoteFileSet != null)
			{
				RequestGenerator gen = new RequestGenerator(
						context.eventHandler, BackupSetCmd.requestPool,
						context.serverRunnable);
				context.requestGeneratorThread = new Thread(context
						.serverRunnable, "RequestGenerator");
				context.requestGeneratorThread.start();
				backupThread = new Thread(gen,
						"[Thread][BackupSet Dispatcher][" +
						context.backupSet.getName() + "]");
				backupThread.start();
				Thread.sleep(500);
			}
			
			// backup the files
			if (context.localFileSet != null)
			{
				if (!context.seedLoad)
					logInfo(context.messages.getMessage("BS_GENERAL_MSG",
							context.messages.getMessage("BS_LOCAL_COPY"),
							context.messages.getMessage("BS_EXTRA_LOCAL_BEGIN")), true);
				context.localBackupThread = new Thread(
						context.localRunnable, "BackupToLocal");
				context.localBackupThread.start();
			}
			try
			{
				// With no root tree, completed stays false, so no VM is backed up and the temp
				// directory is not cleaned at the end.
				if (rootPath != null)
				{
					// Stale temp files are removed before the first pass.
					deleteTempDir();
					// This non-snapshot pass reads the existing files for the whole tree. VM and
					// disk nodes are not descended into here.
					completed = runBackupPass(nodeFactory, context.localFileSet,
							context.remoteFileSet, rootPath, rootPath, false);
				}
				if (completed)
				{
					// attach the pending linked files to their nodes
					BackupNodeTree[] children = rootPath.takeChildrenOfRoot();
					if (children != null)
						for (int i=0; i<children.length; i++)
							removeFiles(children[i].getNode(),
									children[i].getNode().getPath());
					removeFiles(rootPath.getNode(), null);
					
					// display the skipped VMs
					ArrayList skippedVm = nodeFactory.getSkippedVms();
					for (String inVm : (ArrayList<String>)skippedVm)
						logError(context.messages.getMessage(
								"VMWARE_BACKUP_SKIP", inVm));
					
					// gets the remaining files of interest
					backupVmSafe(rootPath);
					backupFiles(nodeFactory, context.localFileSet,
							context.remoteFileSet, rootPath, null);

					// back up the VMs one by one
					BackupNodeTree vm;
					if (children != null)
					{
						ArrayList vmNetwork = new ArrayList();
						ArrayList vmDisk    = new ArrayList();
						// Pre-pass: VMs that already have a file on a side use up that side's
						// quota first. Example: local quota 3 and two VMs with local files leave
						// 1, so the first new VM takes it and a second new VM is marked.
						for (int i=0; i<children.length; i++)
						{
							vm = children[i];
							if (context.localFileSet != null &&
									vm.hasFile(true) && localQuota > 0)
								localQuota--;
							if (context.remoteFileSet != null &&
									vm.hasFile(false) && remoteQuota > 0)
								remoteQuota--;
						}
						for (int i=0; i<children.length; i++)
						{
							if (context.aborted)
								break;
							vm = children[i];
							if (vm.isHidden())
								continue;
							// Only nodes named as VMs count against quota; every non-hidden child
							// is still classified.
							if (VmHost.isVirtualMachine(vm.getNode().getName()))
							{
								// skip over local quota
								if (context.localFileSet != null &&
										!vm.hasFile(true))
								{
									if (localQuota > 0)
										localQuota--;
									else
										vm.getNode().markSet();
								}
			
								// skip over remote quota
								if (context.remoteFileSet != null &&
										!vm.hasFile(false))
								{
									if (remoteQuota > 0)
										remoteQuota--;
									else
										vm.getNode().markListed();
								}
							}
							
							// separate the VMs to different lists
							classifyVm(vm, vmNetwork, vmDisk);
						}
						
						// skip the VMs whose API cannot be used
						checkVddkSupport(vmNetwork, vmDisk);
						// One timer is created per VM to back up, network VMs first and then VDDK
						// VMs.
						ArrayList vmDiskTimer = new ArrayList();
						try
						{
							// queue the VMware API backups
							for (BackupNodeTree inVm : (ArrayList<BackupNodeTree>)vmNetwork)
							{
								vm = inVm;
								if (vm.isHidden())
									continue;
								vmDiskTimer.add(VddkCheckTimer.create(
										vm, nodeFactory.getVmObject(vm)));
							}
		
							// queue the VDDK API backups
							for (BackupNodeTree inVm : (ArrayList<BackupNodeTree>)vmDisk)
							{
								vm = inVm;
								if (vm.isHidden())
									continue;
								vmDiskTimer.add(VddkCheckTimer.create(
										vm, nodeFactory.getVmObject(vm)));
							}
							
							// back up each VM once it is ready
							while (vmDiskTimer.size() > 0 && !context.aborted)
							{
								Iterator i = vmDiskTimer.iterator();
								while(i.hasNext() && !context.aborted)
								{
									boolean remove = false;
									VddkCheckTimer t = (VddkCheckTimer)i.next();
									vm = (BackupNodeTree)t.getTarget();
									if (t.isExpired())
									{
										logError(context.messages.getMessage(
												"VMWARE_VM_NOT_READY",
												nodeFactory.getVmLabel(vm)));
										remove = true;
									}
									else if (t.isDue())
									{
										if (t.tryStart(context.backupSet.getVmReadyCheck(),
												"backup", null))
										{
											backupVm(nodeFactory, vm);
											remove = true;
										}
										else
										{
											t.setTimeout(VddkCheckTimer.TIMEOUT);
											t.setInterval(VddkCheckTimer.INTERVAL);
											String msg = context.messages.getMessage(
													"VMWARE_VM_NOT_READY",
													nodeFactory.getVmLabel(vm));
											// The retry delay in seconds is added only when this
											// is the last VM waiting.
											if (vmDiskTimer.size() == 1)
												msg += " "+context.messages.getMessage(
														"RETRY",
														new Long(VddkCheckTimer.INTERVAL/1000));
											logInfo(msg, true);
										}
									}
									else if (vmDiskTimer.size() == 1)
									{
										Gate gate = new Gate();
										gate.pause(1000);
									}
									if (remove)
									{
										// Removed timers are released here, and the finally block
										// releases the rest.
										t.release();
										i.remove();
									}
								}
							}
						}
						finally
						{
							for (VddkCheckTimer t : (ArrayList<VddkCheckTimer>)vmDiskTimer)
								t.release();
						}
					}
				}
			}
			catch(Exception e)
			{
				failed = true;
				e.printStackTrace();
				throw e;
			}
			finally
			{
				// Both file sets are ended and their readers stopped whether or not the passes
				// succeeded.
				if (context.remoteFileSet != null)
				{
					context.remoteFileSet.endBackup();
					if (context.remoteFileList != null)
						context.remoteFileList.stop();
				}
				if (context.localFileSet != null)
				{
					context.localFileSet.endBackup();
					if (context.localFileReader != null)
						context.localFileReader.stop();
				}
				// On failure the worker threads are still joined and finished and the file sets
				// closed.
				if (failed)
				{
					if (context.remoteFileSet != null && backupThread != null)
					{
						backupThread.join();
						context.serverRunnable.finish();
						context.remoteFileSet.close();
					}
					if (context.localFileSet != null && context.localBackupThread != null)
					{
						context.localBackupThread.join();
						context.localRunnable.finish();
						context.localFileSet.close();
					}
				}
			}
			// Normal completion: the server thread is joined, progress is set to 100, and the
			// runner is finished and closed.
			if (context.remoteFileSet != null)
			{
				backupThread.join();
				context.eventHandler.fireSetTotalPercentEvent(new Integer(100));
				context.serverRunnable.finish();
				context.remoteFileSet.close();
			}
			if (context.localFileSet != null)
			{
				context.localBackupThread.join();
				context.eventHandler.fireSetTotalLocalCopyPercentEvent(new Integer(100));
				context.localRunnable.finish();
				// The destination and its backup-set subdirectory are created as needed before the
				// index is written and committed. Errors here are logged, not thrown.
				File destDir = new File(context.localCopyDest);
				
				try {
					if (!FileSystemUtil.exists(destDir))
						FileSystemUtil.createDirectory(destDir, true);
					destDir = BackupPaths.getBackupSetDir(context.localCopyDest, context.backupSet.getId(), context.backupSetName);
					if (!FileSystemUtil.exists(destDir))
						FileSystemUtil.createDirectory(destDir, true);
					BackupSetUtil.writeIndex(context.backupSet,
						context.localCopyDest);
					
					context.localRunnable.commitIndex();
					context.localFileSet.close();
					if (!context.seedLoad)
						logInfo(context.messages.getMessage("BS_GENERAL_MSG",
								context.messages.getMessage("BS_LOCAL_COPY"),
								context.messages.getMessage("BS_EXTRA_LOCAL_END")), true);
				
				}
				catch (Exception e) {
					logError(e.getMessage());
				}
				finally {
					context.localFileSet.close();
				}
			}
		}
		finally
		{
			// delete the temporary workspace
			if (completed && context.backupSet.isCleanupTempFiles())
				deleteTempDir();
			
			System.gc();
			System.runFinalization();
		}
	}

	/**
	 * Implementation for cleanup tasks after the backup ended.
	 */
	protected void cleanupBackup()
	{
	}

	/**
	 * Creates the node factory for the backup.
	 */
	protected BackupNodeBase newBackupTask()
	{
		return new NodeFactory(context.messages,
				context.backupSet, context.eventHandler,
				context.options, context.getSessionOptions(),
				vmManager);
	}
	
	/**
	 * Removes the temporary directory.
	 */
	protected void deleteTempDir()
	{
		// Errors while deleting are ignored.
		try
		{
			FileSystemUtil.delete(BackupContext.getTempPath(context));
		}
		catch(Exception e) { }
	}

	/**
	 * Removes a downloaded disk image.
	 */
	protected void deleteFile(BackupEntry inObject)
	{
		try
		{
			if (inObject != null)
				FileSystemUtil.delete(getFilePath(inObject));
		}
		catch(Exception e) { }
	}
	
	/**
	 * Example: a temp path "/t" and a VmDisk whose temp file name is "d.vmdk" give "/t" +
	 * separator + "d.vmdk". A null entry yields the temp path itself.
	 */
	protected String getFilePath(BackupEntry inObject)
	{
		String path = BackupContext.getTempPath(context);
		if (inObject != null)
		{
			String volumeStem = path+File.separator;
			if (inObject instanceof VmDisk)
				path = volumeStem+((VmDisk)inObject).getTempFileName();
			else
				path = volumeStem+inObject.getFileName();
		}
		return path;
	}
	
	/**
	 * Info is always sent to the backup, info and local logs. inOverride also sends it to the
	 * server log.
	 */
	protected void logInfo(String inMsg, boolean inOverride)
	{
		LogEvent msg = new LogEvent();
		msg.message = inMsg;
		msg.details = "";
		msg.code = -1;
		context.eventHandler.fireLogBackupEvent(msg);
		context.eventHandler.fireLogInfoEvent(inMsg);
		context.eventHandler.fireLogLocalInfoEvent(inMsg);
		if (inOverride)
			context.eventHandler.fireLogServerInfoEvent(inMsg);
	}
	
	/**
	 * Warnings go to the general and local logs only.
	 */
	protected void logWarn(String inMsg)
	{
		context.eventHandler.fireLogWarnEvent(inMsg);
		context.eventHandler.fireLogLocalWarnEvent(inMsg);
	}
	
	/**
	 * The error clause is added only for a non-empty reason.
	 */
	protected void logWarnReason(String inMsg, String inReason)
	{
		String log = inMsg;
		if (inReason != null && inReason.length() > 0)
			log +=" "+context.messages.getMessage("ERROR")+
					" = \""+inReason+"\"";
		logWarn(log);
	}
	
	/**
	 * Errors go to the general and local logs.
	 */
	protected void logError(String inMsg)
	{
		context.eventHandler.fireLogErrorEvent(inMsg);
		context.eventHandler.fireLogLocalErrorEvent(inMsg);		
	}

	/**
	 * Processes the event.
	 */
	public void handleEvent(LogEntry inEntry)
	{
		// Entries are dispatched by code. Codes not matched below are logged as unclassified
		// warnings.
		if (inEntry == null)
			return;
		String code = inEntry.getCode();
		String target = VCenterConnection.escapePath(
				inEntry.getTarget());
		if ("accessFail".equals(code))
		{
			logInfo(context.messages.getMessage(
					"VMWARE_ACCESS_FAILED", target), true);
			// The flag set here makes waitForTask cancel the running pass and makes runBackupPass
			// or backupVmSafe return false.
			accessFailed = true;
		}
		else if ("fault".equals(code))
			logError(context.messages.getMessage("UNCLASSIFIED_MSG")+": "+
					VCenterConnection.escapePath(inEntry.toString()));
		else if ("vmVddkOptEnable".equals(code))
			logInfo(context.messages.getMessage("VMWARE_VDDK_VM_CBT_ENABLE")+" "+
					context.messages.getMessage("VIRTUAL_MACHINE")+
					" = \""+target+"\"", true);
		else if ("vmUpgrade".equals(code))
			logInfo(context.messages.getMessage("VMWARE_VDDK_VM_UPGRADE")+" "+
					context.messages.getMessage("VIRTUAL_MACHINE")+
					" = \""+target+"\"", true);
		else if ("vmUpgradeAbort".equals(code))
		{
			String desc = context.messages.getMessage("VMWARE_VDDK_VM_UPGRADE_ABORTED")+
					" "+context.messages.getMessage("VIRTUAL_MACHINE")+
					" = \""+target+"\"";
			String errorList [] = inEntry.getDetails();
			if (errorList != null)
				for (String errorMsg : errorList)
					desc += " "+errorMsg;
			logInfo(desc, true);
		}
		else if ("vmNotReady".equals(code))
		{
			// Example: details ["a", "b"] give the message followed by REASON = "a b". With no
			// details, no reason clause is added.
			String desc = context.messages.getMessage("VMWARE_VM_NOT_READY", target);
			String errorList [] = inEntry.getDetails();
			if (errorList != null)
			{
				for (int index = 0; index < errorList.length; index++)
				{
					if (index == 0)
					{
						desc += " "+context.messages.getMessage("REASON")+" = \"";
						desc += errorList[index];
					}
					else
					{
						desc += " " + errorList[index];
					}
				}
				desc += "\"";
			}
			logError(desc);
		}
		else
			logWarn(context.messages.getMessage("UNCLASSIFIED_MSG")+": "+
					VCenterConnection.escapePath(inEntry.toString()));
	}
	
	/**
	 * Cancels backup on fatal error.
	 */
	public void onFatalError(LogEntry inEntry)
	{
		// Setting aborted stops every polling loop here at its next check.
		if (inEntry != null)
		{
			logError(context.messages.getMessage("UNCLASSIFIED_MSG")+": "+
					VCenterConnection.escapePath(inEntry.toString()));
			context.aborted = true;
		}
	}
	
	/**
	 * Prompts the user on whether to proceed on an error.
	 */
	public String handleChoice(LogEntry inEntry)
	{
		if (inEntry == null)
			return null;
		String vmHost = VCenterConnection.escapePath(
				inEntry.getHost());
		String vmName = VCenterConnection.escapePath(
				inEntry.getTarget());
		String code   = inEntry.getCode();
		// The prompt is shown only for "choice" entries when a prompt exists. It uses type 2 when
		// the entry has actions and 3 otherwise, and returns null when no response is given.
		if ("choice".equals(code) && BackupContext.getPrompt(context) != null)
		{
			BackupContext.getPrompt(context).show(
					inEntry.hasActions() ? 2 : 3,
					inEntry.getTitle(), VmwareMessages.formatVmMessage(
					vmHost, vmName, inEntry.getText()),
					inEntry.getOptions(), inEntry.getDefaultOption());
			if (BackupContext.getPrompt(context).getResponse() != null)
				return BackupContext.getPrompt(context).getResponse().getValue();
		}
		return null;
	}
	
	/**
	 * Prints the file currently processed.
	 */
	public void logFileProgress(String inFile, int inProgress)
	{
		logInfo(context.messages.getMessage(
				"VMWARE_SPOOLING_FILE", inFile+" ("+
				context.messages.getMessage(
				"VMWARE_VDDK_LABLE")+" "+
				inProgress+"%)"), true); 
	}
	
	/**
	 * Returns the localized message for a given key.
	 */
	public String getMessage(String inMsg)
	{
		return VmwareMessages.localizeMessage(context.messages, inMsg);
	}
	
	/**
	 * Returns true if the backup is aborted by the user.
	 */
	public boolean isAborted()
	{
		return context.aborted;
	}

	/**
	 * Inserts the path represented by a target snapshot node to a referencing
	 * backup node tree.
	 */
	protected boolean backupItem(BackupNodeTree inSrc, BackupNodeTree inTrg, boolean inSnapshot)
	{
		// false means the subtree is not descended into. An entry-less node returns true, so its
		// children are still visited.
		if (inSrc == null || inSrc.getNode() == null)
			return false;
		BackupEntry entry = inSrc.getNode().getEntry();
		if (entry == null)
			return true;
		
		// Disk entries bypass the isBackupable check.
		boolean vm = entry instanceof VmDisk;
		if (!vm && !entry.isBackupable())
			return true;
		String name = entry.getName();
		
		// sanity checks on the VM and disk entries
		boolean file = false;
		boolean uuidChecked = false;
		if (entry instanceof VirtualMachineObject)
		{
			try
			{
				// getVmId returns error text. Non-empty text, or an exception, marks the VM as
				// failed.
				String error = inSrc.getVmId();
				if (error != null && !"".equals(error))
				{
					file = true;
					logError(context.messages.getMessage("VMWARE_ERROR_VM_UUID")+" "+
							context.messages.getMessage("VIRTUAL_MACHINE")+" = \""+name+"\"" +
							" , \""+error+"\"");
				}
			}
			catch(Exception e)
			{
				file = true;
				logError(context.messages.getMessage("VMWARE_ACCESS_FAILED", name)+" "+
						context.messages.getMessage("VIRTUAL_MACHINE")+" UUID");
			}
			uuidChecked = true;
		}
		else if (entry instanceof VmHardDiskDrive)
		{
			VmHardDiskDrive vmDisk = (VmHardDiskDrive)entry;
			VirtualMachineObject vmContainer = vmDisk.getVm();
			
			// Only snapshot passes skip disks. A raw disk is always skipped; an independent disk
			// is skipped when its VM is not offline or the disk is non-persistent. Skipped disks
			// are deactivated but return true.
			if (inSnapshot)
			{
				DiskType diskType = vmDisk.getHostInfo();
				
				// skip the raw disk
				if (diskType == DiskType.RawDisc)
				{
					logWarn(context.messages.getMessage(
							"VMWARE_RAW_DISK_SKIPPED", name));
					inSrc.deactivate();
					return true;
				}
				
				// skip the independent disk
				if (diskType == DiskType.IndependentDisc &&
						(!vmContainer.isOffline() || vmDisk.isNonPersistent()))
				{
					logWarn(context.messages.getMessage(
							"VMWARE_INDEP_DISK_SKIPPED", name));
					inSrc.deactivate();
					return true;
				}
			}
			
			uuidChecked = true;
		}
		
		// create the directory structure to the leaf and link the files to it
		BackupNodeTree target = inSrc;
		// The folder path is added to the target tree. When a disk path also exists, the new node
		// becomes the target with inSrc as its parent.
		if (entry.getFolderPath() != null)
		{
			BackupNodeTree file1 = inTrg.addPath(entry.getFolderPath(), entry, false);
			if (entry.getDiskPath() != null)
			{
				inSrc.markLoaded();
				file1.setParent(inSrc);
				target = file1;
			}
		}
		
		// For VMs and disks, a failed check hides the target and stops. A non-snapshot pass stops
		// here with false, so their subtree is not walked.
		if (uuidChecked)
		{
			// inactive node is not backed up
			if (file)
			{
				target.hide();
				logError(context.messages.getMessage(
						"VMWARE_BACKUP_SKIP", name));
				return false;
			}
			if (!inSnapshot)
				return false;
		}
		
		// files (delta and full copies of a vmdk have the same node)
		String filePath = getFilePath(entry);
		ArrayList disks;
		// A disk entry is handled as a one-element list; other entries supply their own disks.
		if (vm)
		{
			disks = new ArrayList();
			disks.add((VmDisk)entry);
		}
		else
			disks = entry.getDisks();
		if (disks != null)
		{
			for (VmDisk disk : (ArrayList<VmDisk>)disks)
			{
				if (context.aborted)
					return true;
				try
				{
					// Each disk is prepared if it needs spooling, activated, and added under its
					// disk path. Any failure logs the exception class and returns false.
					if (disk.needsSpooling())
						disk.prepare(filePath, null);
					disk.setActive(true);
					inTrg.addPath(disk.getDiskPath(), disk, true);
				}
				catch(Exception e)
				{
					logError(context.messages.getMessage(
							"VMWARE_SPOOLING_FAILED",
							e.getClass().toString()));
					return false;
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * Inserts the path represented by a target snapshot node to a referencing
	 * backup node tree.
	 */
	protected boolean backupChildren(BackupNodeTree inSrc, BackupNodeTree inTrg, boolean inSnapshot)
	{
		if (inSrc == null || inTrg == null)
			return false;
		BackupNodeTree[] children = inSrc.getChildren();
		if (children == null || children.length <= 0)
			return true;
		try
		{
			for (BackupNodeTree child : children)
			{
				if (context.aborted)
					return false;
				BackupNodeInfo vol = child.getNode();
				// Only children whose mode is "normal" are processed.
				if (!vol.getMode().equals("normal"))
					continue;
				BackupEntry entry = vol.getEntry();
				if (entry == null)
					continue;
				// An inaccessible visible child is hidden and logged. A false from backupItem
				// skips that child's subtree.
				if (child.isVisibleTo(context.backupSet))
				{
					if (!entry.isAccessible())
					{
						child.hide();
						logError(context.messages.getMessage("VMWARE_ACCESS_FAILED", entry.getName()));
						continue;
					}
					else if (!backupItem(child, inTrg, inSnapshot))
						continue;
				}
				// A false from a recursive call ends the whole walk with false.
				if (child.isVisibleTo(context.backupSet) &&
						!backupChildren(child, inTrg, inSnapshot))
					return false;
			}
			return true;
		}
		catch(Exception e) { }
		return false;
	}
	
	protected BackupFile toBackupFile(BackupFileEntry inEntry)
	{
		// && binds tighter than ||. A full backup file is rejected only when its checksum is -2L,
		// while checksum-pair and incomplete files are always rejected.
		if (inEntry == null || inEntry.isFullBackupFile() &&
				inEntry.getCheckSum() == -2L ||
				inEntry.isChecksumPairFile() ||
				!inEntry.isCompleted())
			return null;
		BackupFile file = new BackupFile(inEntry);
		return file;
	}
	
	protected void addFile(NodeFactory inNodeFactory, BackupNodeInfo inVol, BackupFileSet inTaskContext,
			BackupFile inFile, boolean inLocal, boolean inSkipFullFileCheck)
	{
		if (inFile == null || inVol == null)
			return;
		// Snapshot files are excluded when inSkipFullFileCheck is set; syncFiles collects them
		// separately.
		if (inSkipFullFileCheck && VddkUtil.isSnapshotFile(inFile))
			return;
		if (inNodeFactory.isIgnoredPath(inFile.getFullPath()))
			return;
		String link = inFile.getFileSystemObjectTargetCanonicalPath();
		// A file without a link target is added after its listed children. Then any pending linked
		// file whose target equals its canonical path is attached beside it.
		if (link == null || "".equals(link))
		{
			FileIterator i = inTaskContext.listFiles(inFile.getFullPath());
			while(i != null && i.hasNext())
			{
				BackupFile next = toBackupFile((BackupFileEntry)i.next());
				if (next == null)
					continue;
				addFile(inNodeFactory, inVol, inTaskContext, next, inLocal, inSkipFullFileCheck);
			}
			inVol.addBackupFile(inFile, inLocal);
			inFile = findAndRemoveFile(inFile.getCanonicalPath(), inLocal);
			if (inFile != null)
				inVol.addBackupFile(inFile, inLocal);
		}
		else
		{
			// linked files are attached later by their target path
			if (inLocal)
				localFiles.add(inFile);
			else
				serverFiles.add(inFile);
		}
	}
	
	protected void syncFiles(NodeFactory inNodeFactory, BackupFileSet inTaskContext,
			BackupNodeTree inVm, boolean inLocal, boolean inSkipFullFileCheck)
	{
		if (inTaskContext == null || inVm == null || inVm.getNode() == null)
			return;
		BackupNodeInfo vol = inVm.getNode();
		// A non-snapshot pass leaves selected VM nodes untouched.
		if (!inSkipFullFileCheck && vol.isSelected())
			return;

		FileIterator serverIterator = inTaskContext.listFiles(
				vol.getPath());
		ArrayList snapshotFiles = new ArrayList();
		// collect the snapshot files up to the first entry that is not a backup file
		while(true)
		{
			BackupFile next = null;
			if (serverIterator != null && serverIterator.hasNext())
				next = toBackupFile(
						(BackupFileEntry)serverIterator.next());
			if (next == null)
				break;
			if (VddkUtil.isSnapshotFile(next))
				snapshotFiles.add(next);
		}
		// A second listing is consumed alongside the children, with one candidate file held in
		// lastFile at a time.
		FileIterator i = inTaskContext.listFiles(vol.getPath());
		BackupFile lastFile = null;
		BackupNodeTree[] children = inVm.getChildren();
		BackupNodeInfo snapshot = null;
		for (int c=0; children != null && c<children.length; c++)
		{
			if (context.aborted)
				return;
			BackupNodeTree child   = children[c];
			BackupNodeInfo dataVol = child.getNode();
			if (inNodeFactory.isBackupTarget(child))
			{
				// look for the active files
				while(true)
				{
					if (lastFile == null && i != null && i.hasNext())
						lastFile = toBackupFile((BackupFileEntry)i.next());
					if (lastFile == null || !VddkUtil.isSnapshotFile(lastFile))
						break;
					lastFile = null; // skip the snapshot files
				}
				BackupFile snapshotFile =
						inNodeFactory.getSnapshotFile(child, inLocal);
				if (snapshotFile != null)
				{
					FileOrder vmFile = new FileOrder("Current", snapshotFile);
					// If the listed file sorts before the child's snapshot file, it belongs to no
					// child. It is added as a loose file and the same child is tried again (c--).
					// If they are equal, the file becomes the child's full file. Otherwise
					// lastFile is kept for a later child.
					if (lastFile != null && vmFile.compare((FileOrder)lastFile.getKey()) >= 0)
					{
						if (vmFile.compare((FileOrder)lastFile.getKey()) > 0)
						{
							dataVol.setFullFile(null, inLocal);
							addFile(inNodeFactory, vol, inTaskContext, lastFile,
									inLocal, true);
							c--;
							lastFile = null;
							continue;
						}
						dataVol.setFullFile(lastFile, inLocal);
						if (spoolFlag(lastFile, inLocal))
						{
							if (inLocal)
								dataVol.markDeltaChecked();
							else
								dataVol.markFullChecked();
						}
						// The last matched VM snapshot node receives the snapshot files below.
						if (dataVol.isVmSnapshot())
							snapshot = dataVol;
						lastFile = null;
					}
					else
						// no matching backup file for the target
						dataVol.setFullFile(null, inLocal);
					syncFiles(inNodeFactory, inTaskContext,
							child, inLocal, inSkipFullFileCheck);
				}
			}
		}
		// Snapshot files go to the VM snapshot node if one matched, otherwise to the VM node
		// itself.
		for (BackupFile backupFile : (ArrayList<BackupFile>)
				snapshotFiles)
		{
			if (snapshot != null)
				snapshot.addExtraFile(backupFile, inLocal);
			else
				vol.addBackupFile(backupFile, inLocal);
		}
		// The held candidate and all remaining listed files are added as loose files.
		if (lastFile != null)
		{
			addFile(inNodeFactory, vol, inTaskContext, lastFile, inLocal, true);
			lastFile = null;
		}
		while(i != null && i.hasNext())
		{
			BackupFile next = toBackupFile(
					(BackupFileEntry)i.next());
			if (next == null)
				continue;
			addFile(inNodeFactory, vol, inTaskContext, next, inLocal, true);
		}
	}
	
	/**
	 * Whether to allow the background thread to process the file.
	 */
	protected boolean spoolFlag(BackupFile inFile, boolean inLocal)
	{
		// A side whose runner is null never accepts files.
		if (!inLocal)
		{
			if (serverTask != null)
				return serverTask.acceptFile(inFile);
		}
		else if (localTask != null)
			return localTask.acceptFile(inFile);
		return false;
	}

	/**
	 * Log the progress for read local files
	 * */
	public void logReadLocalFiles(NodeFactory inNodeFactory, BackupFileSet inTaskContext,
			boolean inLocalCopy, BackupNodeTree inVm, boolean inLocal, boolean inSkipFullFileCheck)
	{
		String msg = context.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
				context.messages.getMessage("BS_START_READ_LOCAL_FILES"));
		if (inLocalCopy)
			msg = context.messages.getMessage("BS_GENERAL_MSG",
				context.messages.getMessage("BS_LOCAL_COPY"), msg);
		LogEvent logMsg = new LogEvent();
		logMsg.message = msg;
		logMsg.details = "";
		logMsg.code = -1;
		context.eventHandler.fireLogBackupEvent(logMsg);
		context.eventHandler.fireLogInfoEvent(msg);
		
		// The end message is sent in finally, so it is logged even when syncFiles throws.
		try
		{
			syncFiles(inNodeFactory, inTaskContext, inVm, inLocal, inSkipFullFileCheck);
		}
		finally
		{
			String endMsg = context.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
					context.messages.getMessage("BS_START_READ_LOCAL_FILES"));
			endMsg = context.messages.getMessage("BS_GENERAL_MSG", endMsg,
					context.messages.getMessage("BS_COMPLETE"));
			if (inLocalCopy)
				endMsg = context.messages.getMessage("BS_GENERAL_MSG",
					context.messages.getMessage("BS_LOCAL_COPY"), endMsg);
			context.eventHandler.fireLogInfoEvent(endMsg);
			context.eventHandler.fireLogLocalInfoEvent(endMsg);
			LogEvent endLogMsg = new LogEvent();
			endLogMsg.message = endMsg;
			endLogMsg.details = "";
			endLogMsg.code = -1;
			context.eventHandler.fireLogBackupEvent(endLogMsg);
		}
	}
	
	/**
	 * Spools the VM files
	 */
	protected void spoolVmFiles(BackupNodeTree inVm)
		throws VddkException, IOException
	{
		if (inVm == null)
			return;
		BackupNodeTree[] children = inVm.getChildren();
		if (children == null || children.length <= 0)
			return;
		for (int i=0; i<children.length; i++)
		{
			if (context.aborted)
				return;
			BackupNodeTree child = children[i];
			// Invisible, hidden and excluded children are skipped.
			if (!child.isVisibleTo(context.backupSet)
					|| child.isHidden() || child.isExcluded())
				continue;
			BackupEntry entry = child.getNode().getEntry();
			if (entry instanceof VmDisk)
			{
				VmDisk vmdk = (VmDisk)entry;
				if (vmdk.needsSpooling())
				{
					logInfo(context.messages.getMessage(
							"VMWARE_SPOOLING_FILE",
							vmdk.getName()), true);
					// A disk that fails to spool is logged and hidden; the remaining disks are
					// still spooled.
					if (!vmdk.spool())
					{
						logError(context.messages.getMessage(
								"VMWARE_ACCESS_FAILED",
								vmdk.getName()));
						child.hide();
						continue;
					}
				}
			}
			else
				spoolVmFiles(child);
		}
	}
	
	/**
	 * Runs one backup iteration.
	 */
	public boolean runBackupPass(NodeFactory inNodeFactory, BackupFileSet inLocal, BackupFileSet inRemote,
			BackupNodeTree inSrc, BackupNodeTree inTrg, boolean inSnapshot)
	{
		// The flag is cleared so only access failures during this walk make the pass fail.
		accessFailed = false;
		boolean done = backupChildren(inSrc, inTrg, inSnapshot);
		done = done && !accessFailed;
		if (done)
		{
			// Snapshot passes read files against the root of the target tree, not the node passed
			// in.
			if (inSnapshot)
				inTrg = inTrg.findRoot();
			// Server files are read before the local copy's files.
			if (inRemote != null)
				logReadLocalFiles(inNodeFactory, inRemote, false, inTrg, false, inSnapshot);
			if (inLocal != null)
				logReadLocalFiles(inNodeFactory, inLocal, !context.seedLoad, inTrg, true, inSnapshot);
		}
		return done;
	}
	
	/**
	 * Spools the VM disk files; returns false if an access failure
	 * was reported.
	 */
	protected boolean backupVmSafe(BackupNodeTree inVm)
		throws VddkException, IOException
	{
		// Spooling runs with the flag cleared, so the result reflects only failures reported
		// during this call.
		accessFailed = false;
		spoolVmFiles(inVm);
		return !accessFailed;
	}
	
	/**
	 * Searches for a backup file from the list.
	 */
	protected BackupFile findAndRemoveFile(String inFileName, boolean inLocal)
	{
		// The first match by link target is taken and removed, so each linked file is attached
		// once.
		ArrayList dest = serverFiles;
		if (inLocal)
			dest = localFiles;
		BackupFile file = null;
		for (BackupFile inFile : (ArrayList<BackupFile>)dest)
		{
			if (inFile.getFileSystemObjectTargetCanonicalPath().equals(inFileName))
			{
				file = inFile;
				break;
			}
		}
		if (file != null)
			dest.remove(file);
		return file;
	}
	
	/**
	 * Attaches the pending linked files for the given path to the node,
	 * or all pending linked files if the path is null.
	 */
	protected void removeFiles(BackupNodeInfo inVol, String inPath)
	{
		// With a path, at most one local and one server file are attached. With null, every
		// pending file is attached and both lists are emptied.
		if (inPath != null)
		{
			BackupFile inFile = findAndRemoveFile(inPath, true);
			if (inFile != null)
				inVol.addBackupFile(inFile, true);
			inFile = findAndRemoveFile(inPath, false);
			if (inFile != null)
				inVol.addBackupFile(inFile, false);
		}
		else
		{
			for (BackupFile inFile : (ArrayList<BackupFile>)localFiles)
				inVol.addBackupFile(inFile, true);
			localFiles.clear();
			for (BackupFile inFile : (ArrayList<BackupFile>)serverFiles)
				inVol.addBackupFile(inFile, false);
			serverFiles.clear();
		}
	}
	
	/**
	 * Copies the file lists from one node to another.
	 */
	protected void copyFiles(BackupNodeInfo inVol, BackupNodeInfo inSnapshot)
	{
		// Both the local and the server file lists are copied; nothing is done if either node is
		// null.
		if (inVol == null || inSnapshot == null)
			return;
		for (BackupFile inFile : (ArrayList<BackupFile>)inVol.getBackupFiles(true))
			inSnapshot.addBackupFile(inFile, true);
		for (BackupFile inFile : (ArrayList<BackupFile>)inVol.getBackupFiles(false))
			inSnapshot.addBackupFile(inFile, false);
	}
}
