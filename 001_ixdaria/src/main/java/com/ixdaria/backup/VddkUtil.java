/*
 * Static helpers for VDDK backups. One group reads and writes a backup file's ex-mail-id string,
 * whose fields are packed and unpacked by EntryCodec. toOrderedArray turns a list of Dependency
 * elements into their payloads in chain order, and it fails with VddkException when the chain is
 * empty or has gaps. checkVddkSupportDetailed checks that the connection supports VDDK, swaps in a
 * dialog-backed listener and builds the backup set's node tree. It then polls one VddkCheckTimer
 * per visible VM until each VM has either had a check snapshot taken or waited past its expiry.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.vmware.vddk.Dependency;
import com.ixdaria.afc.vmware.vddk.EntryCodec;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.ui.InfoDialog;
import com.ixdaria.obc.ui.OptionDialog;
import com.ixdaria.obc.ui.YesNoDialog;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class VddkUtil
{
	/**
	 * Private writer; within this class only setExMailIdFromParts calls it, so the stored value is
	 * built by EntryCodec.
	 */
	private static void setExMailId(BackupFile backupFile, String id)
	{
		backupFile.setExMailId(id);
	}

	public static String getExMailId(BackupFile backupFile)
	{
		return backupFile.getExMailId();
	}

	public static String getRecordExMailId(BackupFileEntry2 backupFileEntry2)
	{
		return backupFileEntry2.getExMailId();
	}

	public static boolean hasValidExMailId(BackupFile backupFile)
	{
		// A null file is reported as invalid before EntryCodec inspects the id.
		return (backupFile != null) && EntryCodec.isValid(VddkUtil.getExMailId(backupFile));
	}

	public static boolean hasValidRecordExMailId(BackupFileEntry2 backupFileEntry2)
	{
		return (backupFileEntry2 != null) && EntryCodec.isValid(VddkUtil.getRecordExMailId(backupFileEntry2));
	}

	/**
	 * Deliver a correctly ordered content based on dependencies.
	 *
	 * @param unorderedArray The unordered array
	 * @return An array with elements ordered such that they are in the same order defined by the dependency relationship of the elements.
	 */
	public static Object[] toOrderedArray(ArrayList unorderedArray) throws VddkException
	{
		// An empty list fails at once, before chain resolution.
		if (unorderedArray.size() == 0)
		{
			throw new VddkException("Delta is broken");
		}

		// resolveChain returns the chain length, which sizes the output array; zero means there is
		// no usable chain.
		int chainLength = Dependency.resolveChain(unorderedArray);
		if (chainLength == 0)
		{
			throw new VddkException("Delta is broken");
		}
		// now we have a correct ordering.

		// let's do the reordering

		Object[] orderedArray = new Object[chainLength];

		// for each valid item
		for (Iterator iterator = unorderedArray.iterator(); iterator.hasNext();)
		{
			Dependency element = (Dependency)iterator.next();
			// Elements whose order falls outside 0 to length-1 are dropped, so with a length of 3,
			// orders -1 and 3 are ignored. When an order repeats, the later payload is kept.
			if (element.getOrder() >= 0 && element.getOrder() < orderedArray.length)
				orderedArray[element.getOrder()] = element.getPayload();
		}


		// let's see whether we fail this reordering
		for (int j = 0; j < orderedArray.length; j++)
		{
			// Any empty slot means a gap. With a length of 3 and only orders 0 and 2, slot 1 stays
			// null and the whole ordering fails. A null payload fails the same way.
			if (orderedArray[j] == null)
				throw new VddkException("Delta is broken");
		}

		return orderedArray;
	}

	public static void setExMailIdFromParts(BackupFile backupFile, String fileName, int fileNumber, String trackId, String changeId, String diskName, String deltaName)
	{
		// fileNumber is stored as its decimal text, so 7 becomes "7".
		setExMailId(backupFile, EntryCodec.buildEntry(fileName, String.valueOf(fileNumber),
			trackId, changeId, diskName, deltaName));
	}

	public static String getExMailIdKey(BackupFile backupFile)
	{
		// Returns the field that EntryCodec.getTrackId extracts.
		return EntryCodec.getTrackId(VddkUtil.getExMailId(backupFile));
	}

	public static String getExMailIdHash(BackupFile backupFile)
	{
		// Returns the field that EntryCodec.getType extracts.
		return EntryCodec.getType(VddkUtil.getExMailId(backupFile));
	}

	public static int getRecordExMailIdNumber(BackupFileEntry2 backupFileEntry2)
	{
		if (VddkUtil.hasValidRecordExMailId(backupFileEntry2))
		{
			// For a valid id, the EntryCodec.getKey field is parsed as an int, so "12" gives 12,
			// and a non-numeric field throws NumberFormatException. A null entry or an invalid id
			// gives -1.
			return Integer.valueOf(EntryCodec.getKey(VddkUtil.getRecordExMailId(backupFileEntry2))).intValue();
		}
		else
			return -1;
	}

	// Checks each VM of the backup set for VDDK support
	public static void checkVddkSupport(BackupSetInfo backupSetInfo, VCenterConnection vc, InfoDialog infoDialog, YesNoDialog yesNoDialog, OptionDialog optionsDialog)
	{
		// All three snapshot options are turned on.
		checkVddkSupportDetailed(backupSetInfo, vc, true, true, true, infoDialog, yesNoDialog, optionsDialog);
	}
	
	/**
	 * Lombok's SneakyThrows lets checked exceptions thrown below escape without a throws clause.
	 */
	@SneakyThrows
	public static void checkVddkSupportDetailed(BackupSetInfo backupSetInfo, VCenterConnection vc, boolean blnQuiesce, boolean blnIncludeMemory, boolean blnRemoveExistingSnapshots, InfoDialog infoDialog, YesNoDialog yesNoDialog, OptionDialog optionsDialog)
	{
		ObcRes res = JobContext.getResources();
		
		// A null connection is reported as a failed check rather than skipped.
		if (vc == null)
			throw new HostServerException(VmwareMessages.localizeMessage(res, "Check VDDK support fail") + " \"" + VmwareMessages.localizeMessage(res, "Cannot connect to server") + "\"");
		
		// With VDDK turned off on the connection there is nothing to check, so the method returns
		// quietly.
		if (!vc.isVddkEnabled())
			return;
		
		// An unsupported server version, and after that an unsupported license, each end the check
		// after an optional notice.
		if (!vc.isServerVersionSupported())
		{
			if (infoDialog != null)
				infoDialog.show(2, VmwareMessages.localizeMessage(res, "Virtual Machine Message"), VmwareMessages.localizeMessage(res, "VDDK not support (Server version)")); 

			return;
		}

		if (!vc.isVmSupported())
		{
			if (infoDialog != null)
				infoDialog.show(2, VmwareMessages.localizeMessage(res, "Virtual Machine Message"), VmwareMessages.localizeMessage(res, "VDDK not support (Server license)")); 

			return;
		}
		
		OperationListener savedListener = vc.getProxy();
		// Prompts raised by the connection during the check go to the given dialogs; the earlier
		// listener is restored in the outer finally, even on an exception.
		vc.setProxy(new VddkDialogHandler(infoDialog, yesNoDialog, optionsDialog));
		
		try
		{
			// Only the backup set and the connection are given; the other arguments are null, zero
			// or false.
			NodeFactory factory = new NodeFactory(null, backupSetInfo, null, 0L, false, vc);
			ArrayList checkTimers = new ArrayList();
			
			try
			{
				BackupNodeTree rootNodeTree = factory.buildRoot();
				// A null root tree is reported as a spooling failure.
				if (rootNodeTree == null)
					throw new HostServerException(VmwareMessages.localizeMessage(res, "Check VDDK support fail") + " \"" + VmwareMessages.localizeMessage(res, "Spooling failed") + "\"");
				
				// build a list of VMs that need to check VDDK support
				ArrayList vmVolumes = new ArrayList();
				VddkUtil.collectVddkVms(backupSetInfo, rootNodeTree, vmVolumes);
				
				// prepare timers for checks
				boolean blnAllVmPass = true;
				for (Iterator it = vmVolumes.iterator(); it.hasNext();)
				{
					VirtualMachineObject vmObj = (VirtualMachineObject) it.next();
					// Creates one timer per VM, named after the VM; an empty name would make the
					// timer fall back to a timestamp.
					VddkCheckTimer timer = VddkCheckTimer.create(vmObj, vmObj.getName());
					checkTimers.add(timer);
				}
				
				// Repeats passes over the remaining timers until every one has completed and been
				// removed.
				while (checkTimers.size() > 0)
				{
					// check timers
					Iterator it = checkTimers.iterator();
					while (it.hasNext())
					{
						boolean blnTimerCompleted = false;
						
						VddkCheckTimer timer = (VddkCheckTimer) it.next();
						VirtualMachineObject vmObj = (VirtualMachineObject) timer.getTarget();
						
						// Expiry is checked first, so a VM past its limit gets the not-ready
						// notice and no further attempt.
						if (timer.isExpired())
						{
							if (infoDialog != null)
								infoDialog.show(2, VmwareMessages.localizeMessage(res, "Virtual Machine Message"), res.getMessage("VMWARE_VM_NOT_READY", vmObj.getDisplayName())); 
							
							blnTimerCompleted = true;
						}
						else if (timer.isRetryDue())
						{
							// startCheck succeeds only when its worker starts and
							// BackupCommand.shouldStop does not stop it; the check snapshot is
							// then taken and the VM is done.
							if (timer.startCheck(backupSetInfo.getJobContext(), "vddkcheck", null))
							{
								blnAllVmPass &= takeVddkCheckSnapshot(vc, vmObj, blnQuiesce, blnIncludeMemory, blnRemoveExistingSnapshots);
								blnTimerCompleted = true;
							}
							else
							{
								// The first failed start fixes an expiry six hours ahead, later
								// failures keep it, and each retry waits ten seconds, so failing
								// at time T gives retries from T+10s until T+6h.
								timer.setExpiryIfUnset(VddkCheckTimer.maxWait);
								timer.scheduleRetry(VddkCheckTimer.retryDelay);
							}
						}
						else
						{
							// wait a bit
							if (checkTimers.size() == 1) // keep it simple
								new com.ixdaria.afc.util.Gate().awaitOpen(1 * 1000L);
						}
						
						// cleanup
						if (blnTimerCompleted)
						{
							// Stops the timer's worker and clears its times; removal goes through
							// the iterator so the current pass is not disturbed.
							timer.reset();
							it.remove();
						}
					}
				}
			}
			finally
			{
				// cleanup any remaining jobs
				for (Iterator it = checkTimers.iterator(); it.hasNext();)
				{
					VddkCheckTimer timer = (VddkCheckTimer) it.next();
					// Timers still left after an exception have their workers terminated here.
					timer.reset();
				}
			}
		}
		finally
		{
			vc.setProxy(savedListener);
		}
	}
	
	/**
	 * Depth-first walk in which a child counts only if its mode is "normal", it has an entry and
	 * it is visible to the backup set; a skipped child is skipped with its whole subtree. VM
	 * volumes are added and are still descended into.
	 */
	private static void collectVddkVms(BackupSetInfo backupSetInfo, BackupNodeTree nodeTree, ArrayList vmArrayList)
	{
		// A null list makes the walk do nothing.
		if (vmArrayList != null)
		{
			BackupNodeTree[] children = nodeTree.getChildren();
			
			if (children != null && children.length > 0)
			{
				for (int i=0; i < children.length; i++)
				{
					BackupNodeTree snapTree = children[i];
					BackupNodeInfo info = snapTree.getNode();
					
					if (info.getMode().equals("normal") && info.getEntry() != null)
					{
						if (!snapTree.isVisibleTo(backupSetInfo))
							continue;
						
						if (info.isVmVolume())
							vmArrayList.add((VirtualMachineObject) info.getEntry());

						collectVddkVms(backupSetInfo, snapTree, vmArrayList);
					}
				}
			}
		}
	}
	
	/**
	 * Take snapshot for VDDK checking.
	 *
	 * @return True if there is no VM or the snapshot was created; false if the VM is busy or the snapshot failed.
	 */
	private static boolean takeVddkCheckSnapshot(VCenterConnection vCenterConnection, VirtualMachineObject vmObj, boolean blnQuiesce, boolean blnIncludeMemory, boolean blnEnableVddkBackupAndRestore)
	{
		if (vmObj == null)
			return true;

		if (vmObj.isBusy())
			return false;

		// The caller's remove-existing-snapshots flag arrives as the fourth parameter and is
		// passed on in that same position; the description ends with the current time.
		return vCenterConnection.createSnapshot(vmObj, blnQuiesce, blnIncludeMemory, blnEnableVddkBackupAndRestore, "__snapshot_for_vddkCheck__", "Snapshot taken for VDDK checking " + LogFlags.DATE_FORMAT.format(Calendar.getInstance().getTime()));
	}
}
