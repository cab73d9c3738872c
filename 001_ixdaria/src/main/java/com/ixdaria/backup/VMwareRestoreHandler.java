/*
 * Restores backed-up virtual machine entries into a remote virtualization session. runRestore gets
 * a connection from the task factory and groups the backup's file entries under folder items
 * through collectRestoreItems. It then either walks them as a tree (processRestoreList, then
 * restoreTreeNode) or, when a custom temp-dir option with an empty path is set, moves virtual
 * machines to a chosen datastore (restoreVmFiles). Per-machine work goes through restoreVmItem and
 * handleVmUuid, then restoreFileItems, which sends each file to restoreSingleFile, restoreDisk or
 * the VDDK delta path in restoreVddkVm. User answers are cached in choice fields so that "apply to
 * all" answers skip later prompts, and the job's shared interrupted flag is polled throughout and
 * turned into RestoreAbortException.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.Gate;
import com.ixdaria.afc.vmware.vddk.Dependency;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.afc.vmware.vddk.VddkOutputStream;
import com.ixdaria.afc.vmware.vddk.VddkSettings;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.NoHost;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * Handler and listener for one restore job. It owns the open session for the run, the cached
 * prompt answers, and the disk names that restoreDisk records for restoreVddkVm.
 */
public class VMwareRestoreHandler implements DebugFlags, OperationListener
{
	/**
	 * Separate RestoreContext that supplies the session connection, restore tasks, resolved target
	 * files and credential prompts; context is used only for job state.
	 */
	private RestoreContext taskFactory;
	
	/**
	 * Gives every method access to the shared job: messages, logger, task queue, temp paths and
	 * the interrupted flag that all the loops poll.
	 */
	private final RestoreContext context;
	
	/* User answers to the confirmation prompts; -1 until the user is asked. */
	private int overwriteChoice, replaceChoice, duplicateChoice, renameChoice, uuidChoice;
	
	/**
	 * Assigned in runRestore and used unchecked by every later method, so those methods assume
	 * runRestore has already obtained it; runRestore's finally block disconnects it.
	 */
	private VCenterConnection session;
	
	/* Flag passed on when attaching restored entries. */
	private boolean ready;
	
	/* Whether the temporary directory is removed after the restore. */
	private boolean cleanupNeeded;
	
	/* Set when the user accepts a new UUID for a conflicting virtual machine. */
	private boolean allowOverwrite;
	
	/**
	 * restoreWithCredentials stops retrying when this holds an error other than InvalidLogin, and
	 * it sets this back to null before returning false.
	 */
	private Exception lastError;
	/**
	 * Starts as "/" and is replaced in runRestore by the session's own separator; restoreVmFiles
	 * and restoreDisk use it to cut and rejoin datastore directory paths.
	 */
	private String pathSeparator;
	
	/**
	 * Filled by restoreDisk and read by restoreVddkVm, which restores only disks whose ids appear
	 * here and empties the list in its finally block. For one machine, restoreDisk must therefore
	 * run before restoreVddkVm.
	 */
	private ArrayList restoredDiskNames;
	
	public VMwareRestoreHandler(RestoreContext context, RestoreContext taskFactory)
	{
		this.context = context;
		// -1 is none of the answer codes the callers test (0, 2, 3, 4, 5), so the first conflict
		// of each kind always prompts the user.
		overwriteChoice = -1;
		replaceChoice = -1;
		duplicateChoice = -1;
		renameChoice = -1;
		uuidChoice = -1;
		
		ready = true;
		cleanupNeeded = true;
		allowOverwrite = true;
		pathSeparator = "/";
		restoredDiskNames = new ArrayList();
		this.taskFactory = taskFactory;
	}
	
	/***************************************************************************
	 * Restore entry point.
	 *
	 * @param command the list of restore resources.
	 * @param description not used.
	 * @param unused not used.
	 *
	 * @throws RestoreAbortException when the user cancels the operation.
	 **************************************************************************/
	protected void runRestore(RestoreCommand command, String description, Collection unused)
		throws RestoreAbortException
	{
		// These are reset on every run, so a handler can be reused; the cached choice fields are
		// not reset and keep their answers.
		ready = true;
		cleanupNeeded = true;
		
		// Show the current task in the status.
		TaskInfo task = context.job.environment.currentTask();
		
		// With no current task the status line is left unchanged.
		if (task != null)
		{
			String host = task.getName();
			context.job.statusHolder.setStatus(host);
		}
		
		context.job.phase = 3;
		
		// Checked before any session work, so a job cancelled in advance never connects.
		if (context.job.interrupted)
		throw new RestoreAbortException(context.job.messages.getMessage("USER_INTERRUPTED"));
		
		// Use '/' as the path separator.
		command.setSeparator('/');
		
		// Determine temporary location.
		context.job.tempPath = context.job.environment.tempDir().getAbsolutePath();
		// Stays null unless a non-default temp-dir option with an empty tempDir is supplied. That
		// case selects restoreVmFiles instead of the tree walk.
		TempDirOption vmFolder = null;
		
		if (context.tempDirOption != null && !context.tempDirOption.useDefault)
		{
			// An empty tempDir selects the relocation path. A non-empty one makes the method
			// return before the session is obtained, so nothing is restored and no cleanup runs.
			if (context.tempDirOption.tempDir == null || "".equals(context.tempDirOption.tempDir))
			vmFolder = context.tempDirOption;
			
			else
			{
				return;
			}
		}
		
		// Obtain the session.
		session = (VCenterConnection)taskFactory.getConnection();
		
		// A missing connection ends the run quietly; the try/finally has not been entered yet, so
		// the temp directory is not removed.
		if (session == null) return;
		// Runs outside the try block, so an exception here leaves runRestore without the temp
		// cleanup or the disconnect in finally.
		session.initVddk();
		
		try
		{
			// Hands this handler to the session before any entry is processed.
			session.restoreHandle(this);
			// Must be read before collectRestoreItems and the restore paths, which split config
			// paths on this separator.
			pathSeparator = session.getPathSeparator();
			ArrayList restoreList = new ArrayList();
			
			// Group the restored files under their owning entries.
			collectRestoreItems(command, restoreList);
			
			// Either path can swallow a RestoreAbortException internally; both set the interrupted
			// flag when they do, which the check below turns back into an exception.
			if (vmFolder != null)
			{
				// Restore the virtual machines to the chosen location.
				restoreVmFiles(restoreList, vmFolder);
			}
			
			else
			processRestoreList(restoreList);
			
			// Re-raises a cancel that a helper caught and turned into the interrupted flag, so the
			// caller still sees the abort.
			if (context.job.interrupted)
			throw new RestoreAbortException(context.job.messages.getMessage("USER_INTERRUPTED"));
		}
		
		catch (RestoreAbortException e)
		{
			// Aborts are rethrown unchanged, so the finally block still cleans up and the caller
			// can tell a cancel apart from a failure.
			throw e;
		}
		
		catch (Exception e)
		{
			// Abort the restore on failure.
			logError(context.job.messages.getMessage("UNCLASSIFIED_MSG") + ": " + e.getMessage());
		}
		
		finally
		{
			// Clean up temporary files.
			if (cleanupNeeded)
			FileOps.deleteDir(context.job.tempPath);
			// Always runs once the try is entered, including after an abort, so the session is
			// released on every exit past this point.
			session.disconnect();
		}
	}
	
	/***************************************************************************
	 * Asks whether to replace an existing virtual machine.
	 **************************************************************************/
	private int askReplaceVm(String vmName)
	{
		// The ask helpers all pass 2 as the first argument to askChoice and return the raw answer
		// code. The callers treat 2 or 3 as yes, 4 or 5 as no and 0 as cancel, and cache 3 and 5
		// as answers for all.
		return context.job.askChoice(
			2,
			context.job.messages.getMessage("VMWARE_CONFIRM_REPLACE_VM_TITLE"),
			"",
			context.job.messages.getMessage("VMWARE_CONFIRM_VM_EXIST", vmName),
			context.job.messages.getMessage("VMWARE_REPLACE_VM"));
	}
	
	/***************************************************************************
	 * Asks whether to reconfigure an existing resource.
	 **************************************************************************/
	private int askReconfigure(String vmName, String uuid)
	{
		// The title names the machine and the question line carries the UUID; the detail line is a
		// single space.
		return context.job.askChoice(
			2,
			context.job.messages.getMessage("VMWARE_CONFIRM_TITLE", vmName),
			"",
			" ",
			context.job.messages.getMessage("VMWARE_CONFIRM_RECONFIG", uuid));
	}
	
	/***************************************************************************
	 * Asks whether to overwrite an existing item.
	 **************************************************************************/
	private int askOverwrite(String vmName, String uuid)
	{
		return context.job.askChoice(
			2,
			context.job.messages.getMessage("VMWARE_CONFIRM_TITLE", vmName),
			"",
			" ",
			context.job.messages.getMessage("VMWARE_CONFIRM_OVERWRITE", uuid));
	}
	
	/***************************************************************************
	 * Asks whether to rename an existing item.
	 **************************************************************************/
	private int askRename(String storePath, String vmPath, String newPath)
	{
		// storePath titles the dialog, and the question shows both the old path and the suggested
		// new path.
		return context.job.askChoice(
			2,
			context.job.messages.getMessage("VMWARE_CONFIRM_TITLE", storePath),
			"",
			" ",
			context.job.messages.getMessage("VMWARE_CONFIRM_RENAME", vmPath, newPath));
	}
	
	/***************************************************************************
	 * Asks how to handle a duplicate UUID.
	 **************************************************************************/
	private int reportUuidConflict(String vmName, String uuid)
	{
		// The detail line quotes both names, e.g. "vm1" , "uuid-x", so the user can see which
		// existing machine holds the UUID.
		return context.job.askChoice(
			2,
			context.job.messages.getMessage("VMWARE_ERROR_VM_UUID"),
			"",
			"\"" + vmName + "\"" + " , " + "\"" + uuid + "\"",
			context.job.messages.getMessage("VMWARE_CONFIRM_VM_UUID_CONFLICT", vmName));
	}
	
	/***************************************************************************
	 * Returns true if the user agrees to reconfigure the resource. An answer
	 * that applies to all is remembered.
	 **************************************************************************/
	private boolean shouldReplaceVm(String vmName, String uuid)
	{
		// Example: with replaceChoice at -1 the user is asked. An answer of 3 is kept, so later
		// calls skip the prompt and return true. An answer of 5 is also kept but makes every later
		// call return false. An answer of 2 returns true, and the next call asks again.
		if (5 != replaceChoice
		&& 3 != replaceChoice)
		replaceChoice = askReconfigure(vmName, uuid);
		return 2 == replaceChoice
		|| 3 == replaceChoice;
	}
	
	/***************************************************************************
	 * Handles a notification event raised during restore.
	 *
	 * @param event event data received.
	 **************************************************************************/
	public void handleErrorEvent(LogEntry event)
	{
		// Null events are ignored. Name and paths are escaped before they go into any message, so
		// all message text below uses the escaped forms.
		if (event == null) return;
		String type = event.getType();
		String message = null;
		String name = VCenterConnection.escapePath(event.getName());
		String source = VCenterConnection.escapePath(event.getPath());
		String target = VCenterConnection.escapePath(event.getNewPath());
		
		// Each known event type gets its own message, and any other type is logged as unclassified
		// info with the escaped event text.
		if ("rename".equals(type))
		logAndReport(context.job.messages.getMessage("VMWARE_RENAME", name, source, target));
		
		else if ("create".equals(type))
		logAndReport(context.job.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", 
		context.job.messages.getMessage("VMWARE_CREATE", name)));
		
		else if ("accessFail".equals(type))
		{
			logError(context.job.messages.getMessage("VMWARE_ACCESS_FAILED", name));
			// An access failure stops the whole job: every loop that polls the interrupted flag
			// aborts at its next check.
			context.job.interrupted = true;
		}
		
		else if ("vmNotReady".equals(type))
		{
			message = context.job.messages.getMessage("VMWARE_VM_NOT_READY", name);
			String reasons[] = event.getReasons();
			
			if (reasons != null)
			{
				// Example: reasons {"disk busy", "locked"} turn message M into M REASON = "disk
				// busy locked", with REASON localized. A null reasons array leaves M as it is.
				for (int i = 0; i < reasons.length; i++)
				{
					if (i == 0)
					message = message + " " + context.job.messages.getMessage("REASON")
					+ " = \"" + reasons[i];
					else
					message = message + " " + reasons[i];
				}
				
				message = message + "\"";
			}
			
			logError(message);
		}
		
		else logInfo(context.job.messages.getMessage("UNCLASSIFIED_MSG")
			+ ": " + VCenterConnection.escapePath(event.toString()));
	}
	
	/***************************************************************************
	 * Fault notifier.
	 *
	 * @param event fault event data received.
	 **************************************************************************/
	public void handleFaultEvent(LogEntry event)
	{
		if (event == null) return;
		Exception fault = event.getFault();
		String message;
		String name = VCenterConnection.escapePath(event.getName());
		
		// Only a failed login is both reported and written to the progress log; a missing host is
		// logged as info and the job goes on.
		if (fault instanceof InvalidLogin)
		{
			// Login failed - wrong credentials.
			logAndReport(context.job.messages.getMessage("VMWARE_LOGIN_FAILED", name));
		}
		
		else if (fault instanceof NoHost)
		logInfo(context.job.messages.getMessage("VMWARE_RESTORE_NOHOST", name));
		
		else
		{
			// Unclassified error.
			message = context.job.messages.getMessage("UNCLASSIFIED_MSG") + ": "
			+ VCenterConnection.escapePath(event.toString());
			
			// An "instanceFault" fault is only informational. Every other unclassified fault
			// interrupts the job and is logged as an error.
			if ("instanceFault".equals(event.getType()))
			logInfo(message);
			
			else
			{
				context.job.interrupted = true;
				logError(message);
			}
		}
	}
	
	/***************************************************************************
	 * Handles a request for user input.
	 *
	 * @param event prompt event received.
	 *
	 * @return the chosen answer, or null if there is none.
	 **************************************************************************/
	public String handleChoiceEvent(LogEntry event)
	{
		// Returns "overwrite", "rename" or "skip" for duplicates, or the prompter's value for
		// plain choices. handleDuplicate and restoreTreeNode act on these strings.
		if (event == null) return null;
		String source = VCenterConnection.escapePath(event.getPath());
		String target = VCenterConnection.escapePath(event.getName());
		
		if ("choice".equals(event.getType()))
		{
			// Plain choices go to the job's prompter. A confirmation event passes 2 and any other
			// passes 3, and null is returned when there is no prompter or it gives no result.
			if (RestoreContext.getPrompter(context) != null)
			{
				RestoreContext.getPrompter(context).promptChoice(
					event.isConfirmation()? 2: 3,
					event.getTitle(),
					VmwareMessages.formatVmMessage(source, target, event.getMessage()),
					event.getOptions(),
					event.getDefaultOption());
				if (RestoreContext.getPrompter(context).getResult() != null)
				return RestoreContext.getPrompter(context).getResult().getValue();
			}
		}
		
		else if ("duplicated".equals(event.getType()))
		{
			// The suggested new path and the renamable flag both come from setRenameTarget on the
			// event.
			String newPath = VCenterConnection.escapePath(event.getNewPath());
			boolean moveable = event.isRenamable();
			
			// duplicateChoice is cached the same way as the other choices: answers 3 and 5 apply
			// to every later duplicate without a prompt.
			if (5 != duplicateChoice
			&& 3 != duplicateChoice)
			duplicateChoice = askOverwrite(target, source);
			
			// Example: an answer of 2 or 3 returns "overwrite" before any rename question is
			// asked.
			if (2 == duplicateChoice
			|| 3 == duplicateChoice)
			return "overwrite";
			
			if (4 == duplicateChoice
			|| 5 == duplicateChoice)
			{
				// An item that cannot be renamed is skipped at once, whatever renameChoice holds.
				if (!moveable)
				{
					logAndReport(context.job.messages.getMessage("VMWARE_RESTORE_SKIP", target));
					return "skip";
				}
				
				else
				{
					// Rename answers are cached separately from duplicate answers, so "rename all"
					// (3) and "skip all" (5) are remembered independently.
					if (5 != renameChoice
					&& 3 != renameChoice)
					renameChoice = askRename(target, source, newPath);
					
					if (2 == renameChoice
					|| 3 == renameChoice)
					return "rename";
					
					// This branch is entered only when the duplicate answer is 4 or 5, so this
					// test holds and a declined rename ends as "skip".
					if (4 == duplicateChoice
					|| 5 == duplicateChoice)
					{
						logAndReport(context.job.messages.getMessage("VMWARE_RESTORE_SKIP", target));
						return "skip";
					}
				}
			}

			// Reached only when the duplicate answer is none of 2 to 5 (for example 0), which is
			// treated as a cancel of the whole job.
			context.job.interrupted = true;
		}
		
		return null;
	}
	
	/***************************************************************************
	 * Record a message.
	 *
	 * @param message message string to display to operator.
	 * @param progress amount of progress (details determined by caller).
	 **************************************************************************/
	public void logMessage(String message, int progress)
	{
		// The job's progress label, wrapped in the general symbol format, becomes the line's
		// message. The caller's text goes in as the reason, together with the progress value.
		logRaw(context.job.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
		context.job.messages.getMessage(context.job.progressLabel)), message, progress);
	}
	
	/***************************************************************************
	 * Localizes a message key.
	 *
	 * @param key unlocalized message key.
	 *
	 * @return the localized message.
	 **************************************************************************/
	public String localize(String key)
	{
		// Delegates to VmwareMessages with the job's message source.
		return VmwareMessages.localizeMessage(context.job.messages, key);
	}
	
	/***************************************************************************
	 * @return true if the restore has been interrupted.
	 **************************************************************************/
	
	public boolean isInterrupted() { return context.job.interrupted; }
	
	/***************************************************************************
	 * Log Info message.
	 *
	 * @param message message string.
	 **************************************************************************/
	private void logInfo(String message)
	{
		context.job.logger.info(message);
	}
	
	/***************************************************************************
	 * Log error.
	 *
	 * @param message message string.
	 **************************************************************************/
	private void logError(String message)
	{
		context.job.logger.error(message);
	}
	
	/***************************************************************************
	 * Report a message and write it to the log.
	 *
	 * @param message message string.
	 **************************************************************************/
	private void logAndReport(String message)
	{
		// Sends the message to the report, then writes it to the log with an empty reason and a
		// progress of -1.
		context.job.logger.report(message);
		logWithReason(message, "");
	}
	
	/***************************************************************************
	 * Log activity with a detailed reason message.
	 *
	 * @param message primary summary of event.
	 * @param reason detailed explanation for the event.
	 **************************************************************************/
	private void logWithReason(String message, String reason)
	{
		logRaw(message, reason, -1);
	}
	
	/***************************************************************************
	 * Log a line.
	 *
	 * @param message message string.
	 * @param reason short explanation.
	 * @param progress amount of progress completed (details determined by caller).
	 **************************************************************************/
	private void logRaw(String message, String reason, int progress)
	{
		context.job.logger.write(message, reason, progress);
	}
	
	/***************************************************************************
	 * Log error with an abbreviated reason.
	 *
	 * @param message message string.
	 * @param reason short explanation for the error.
	 **************************************************************************/
	protected void logErrorWithReason(String message, String reason)
	{
		// Example: message "Restore error" with reason "noFiles" becomes Restore error ERROR =
		// "noFiles", with ERROR localized; a null or empty reason leaves the message unchanged.
		if (reason != null && reason.length() > 0)
		message = message + " " + context.job.messages.getMessage("ERROR") + " = \"" + reason + "\"";
		logError(message);
	}
	
	/***************************************************************************
	 * Groups restore items under their owning folders with brief error checking.
	 *
	 * @param command list of items to be restored.
	 * @param restoreList receives the folder items.
	 **************************************************************************/
	protected void collectRestoreItems(RestoreCommand command, ArrayList restoreList)
		throws RestoreAbortException
	{
		boolean deeper;
		// Holds the most recently created folder item; each owned file that follows is added to
		// it.
		RestoreFolderItem folder = null;
		
		/* Files are added to the most recently created folder item. */
		while (!command.isFinished() || !command.isPaused() || context.job.taskQueue.size() > 0)
		{
			// The loop ends only when the command is both finished and paused and the job's task
			// queue is empty. An interrupt raises the abort on the next pass.
			if (context.job.interrupted)
			throw new RestoreAbortException(context.job.messages.getMessage("USER_INTERRUPTED"));
			
			// While the command is paused the loop sleeps 500 ms and checks again without taking
			// an entry.
			if (command.isPaused())
			{
				new Gate().waitFor(500L);
				continue;
			}
			
			BackupFileEntry2 file = command.nextEntry();
			if (DebugSettings.debug) System.out.println("[RestoreFilesCmd.restoreFiles]" + file.getPath());
			deeper = true;
			
			// A folder whose path is already in restoreList is skipped. In that case folder still
			// points at the last created item, not at the matching one.
			if (file.isFolder())
			{
				// Locate directory entry in tree structure.
				Iterator folders = restoreList.iterator();
				
				while (folders.hasNext())
				{
					if (file.getPath().equals(((RestoreFolderItem)folders.next()).getPath()))
					{
						deeper = false;
						break;
					}
					
					else continue;
				}
				
				if (!deeper) continue;
				String filterName = file.getOwner();
				
				// A folder entry with no owner adds nothing and leaves folder unchanged, so its
				// files go to the previous owned folder.
				if (filterName != null && filterName.length() != 0)
				{
					folder = new RestoreFolderItem(this, filterName, file.getPath());
					folder.setResolved(true);
					restoreList.add(folder);
				}
			}
			
			else
			{
				String filterName = file.getOwner();
				
				// Only entries that are files and have an owner are kept. Other entries are
				// dropped without a message.
				if (file.isFile() && filterName != null && filterName.length() != 0)
				{
					// Files that come before any owned folder cannot be grouped and are logged
					// with the reason fileWithoutOwner.
					if (folder != null)
					{
						folder.setResolved(true);
						folder.addChild(new RestoreFileItem(this, file, filterName, session));
						continue;
					}
					
					// Folder not defined.
					logErrorWithReason(context.job.messages.getMessage("VMWARE_RESTORE_ERROR",
					file.getPath()), "fileWithoutOwner");
				}
			}
		}
	}
	
	/***************************************************************************
	 * Processes a tree of items ready for restore.
	 *
	 * @param restoreList the folder items to restore.
	 **************************************************************************/
	public void processRestoreList(ArrayList restoreList)
	{
		// Wraps the grouped folder items as children of a fresh root node. Each top-level child is
		// then restored depth-first by restoreTreeNode.
		RestoreTreeNode root = new RestoreTreeNode(this);
		root.setChildren(restoreList);
		
		try
		{
			RestoreTreeNode[] children = root.getChildNodes();
			if (children == null) return;
			
			for (RestoreTreeNode child: children)
			restoreTreeNode(child);
		}
		
		catch (Throwable e)
		{
			// Every Throwable is caught here. A cancel is kept only as the interrupted flag, which
			// runRestore checks after this returns.
			if (e instanceof RestoreAbortException) context.job.interrupted = true;
			logError(context.job.messages.getMessage("UNCLASSIFIED_MSG") + ": " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/***************************************************************************
	 * Directory and file restore interface.
	 * Rename an item.
	 *
	 * @param entry a restore item.
	 * @param newPath the name to rename entry into.
	 **************************************************************************/
	private void renameExisting(BackupEntry entry, String newPath)
	{
		// The old path is read before the rename, so the report shows both the old path and the
		// new one.
		String path = entry.getPath();
		session.renameEntry(entry, newPath);
		logAndReport(context.job.messages.getMessage("VMWARE_RENAME",
		entry.getName(), VCenterConnection.escapePath(path),
		VCenterConnection.escapePath(newPath)));
	}
	
	/**************************************************************************
	 * Directory and file restore interface.
	 * Runs the post-restore task for a restored path.
	 *
	 * @param path path of the restored file.
	 *
	 * @return true if successful in running the task.
	 **************************************************************************/
	private boolean runPostRestore(String path)
	{
		// Submits the task to the job's task queue and returns its success flag as read right
		// after submit.
		PostRestoreTask task = new PostRestoreTask(context.job, path);
		context.job.taskQueue.submit(task, "[PostRestoreVMwareWsTask] " + path);
		return task.isSuccess();
	}
	
	/***************************************************************************
	 * Directory and file restore interface.
	 * Reports the progress of pending transfers until the session is done.
	 **************************************************************************/
	private void waitForTransfers()
		throws RestoreAbortException
	{
		int index, progress;
		String name;
		
		// Runs while the session reports itself unusable. A negative index means no transfer is
		// incomplete, which ends the wait early.
		while (!session.isUsable())
		{
			index = session.firstIncompleteIndex();
			if (index < 0) break;
			name = session.getEntryName(index);
			
			while (true)
			{
				if (context.job.interrupted)
				throw new RestoreAbortException(context.job.messages.getMessage("USER_INTERRUPTED"));
				
				progress = session.getProgress(index);
				logMessage(name, progress);
				// Polls the chosen transfer once a second, logging its progress each time, until
				// the session becomes usable again.
				if (session.isUsable()) break;
				new Gate().waitFor(1000L);
			}
		}
	}
	
	/***************************************************************************
	 * Directory and file restore interface.
	 * Waits until every pending transfer reaches 100 percent, then resets the
	 * transfers.
	 **************************************************************************/
	private void waitForTransfersWithProgress()
		throws RestoreAbortException
	{
		int index, progress;
		String name;
		
		// Each incomplete transfer is polled once a second until it reports at least 100, then the
		// next one is taken. Example: readings of 40 and then 100 give two log lines and one 1 s
		// wait.
		while (true)
		{
			index = session.firstIncompleteIndex();
			if (index < 0) break;
			name = session.getEntryName(index);
			
			while (true)
			{
				if (context.job.interrupted)
				throw new RestoreAbortException(context.job.messages.getMessage("USER_INTERRUPTED"));
				
				progress = session.getProgress(index);
				logRaw(context.job.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
				context.job.messages.getMessage(context.job.progressLabel)), name, progress);
				if (progress >= 100) break;
				new Gate().waitFor(1000L);
			}
		}
		
		// Runs only after no transfer is incomplete, so the transfer list is cleared only once
		// every transfer is done.
		session.resetTransfers();
	}
	
	/***************************************************************************
	 * Restores a file into a local directory.
	 *
	 * @param localDir local directory to restore into.
	 * @param destDir file name to use, or null for the entry's own name.
	 * @param file restored file.
	 *
	 * @return the local restored file, or null on failure.
	 **************************************************************************/
	private File copyFileToTemp(String localDir, String destDir, BackupFileEntry2 file)
	{
		File file2, file3, file4;
		RestoreFileTask task;
		String path;
		
		try
		{
			// The entry is first staged in a temp file under the job's temp root and path. It is
			// then copied into localDir under destDir, or under the temp file's own name when
			// destDir is null.
			file2 = RestoreFileTask.createTempFile(file.getPath(), context.job.tempRoot, context.job.tempPath);
			file3 = new File(localDir, "");
			file4 = new File(file3, destDir != null? destDir: file2.getName());
			FileOps.mkdirs(file3);
			FileOps.copy(file2, file4);
			
			// Run the restore task and its post-restore task.
			path = file3.getAbsolutePath();
			// The restore task targets the copied file inside localDir. Its post-restore task must
			// succeed, or null is returned.
			task = taskFactory.createTask(file, file4, path, null, null);
			task.setPassword((String)null);
			task.execute();
			if (!runPostRestore(path)) return null;
			return file4;
		}
		
		catch (Exception e) {return null;}
	}
	
	/***************************************************************************
	 * Checks if the path exists and asks the user whether to overwrite it.
	 *
	 * @param path path of the file to check.
	 *
	 * @return true if the file may be written.
	 **************************************************************************/
	private boolean confirmFileOverwrite(String path, String title, String filename)
		throws RestoreAbortException
	{
		boolean exists = false;
		
		// A failed existence check counts as "not present", so the file is written without asking.
		try {exists = session.existsQuiet(path);}
		catch (Exception e) {}
		
		if (exists)
		{
			// Title and file name go into askOverwrite's name and UUID slots. The answer is cached
			// in overwriteChoice, and 3 or 5 apply to all later files.
			if (5 != overwriteChoice
			&& 3 != overwriteChoice)
			overwriteChoice = askOverwrite(title, filename);
			
			// 4 or 5 mean skip this file. 0 cancels the job. Any other code, including 2 and 3,
			// allows the write.
			if (4 == overwriteChoice
			|| 5 == overwriteChoice)
			return false;

			if (0 == overwriteChoice)
			throw new RestoreAbortException(context.job.messages.getMessage("USER_INTERRUPTED"));
		}
		
		return true;
	}
	
	/***************************************************************************
	 * Directory and file restore interface.
	 *
	 * @param files list of VirtualCenter restore items.
	 * @param resource virtual machine.
	 * @param preserve flag passed on when rewriting copied files.
	 * @param relocated if set, diskBackups and diskUploads are used to remap 
	 *   file paths.
	 * @param diskBackups list of original paths.
	 * @param diskUploads list of new paths.
	 * @param title name of resource (used for error messages).
	 * @param confirm if set, asks before overwriting existing files.
	 **************************************************************************/
	private boolean restoreFileItems(ArrayList files, VirtualMachineObject resource,
	boolean preserve, boolean relocated, ArrayList diskBackups,
	ArrayList diskUploads, String title, boolean confirm)
		throws RestoreAbortException
	{
		boolean result = true;
		// A null list counts as success, but then neither transfer wait runs.
		if (files == null) return result;
		
		for (RestoreFileItem file: (ArrayList<RestoreFileItem>)files)
		{
			if (context.job.interrupted)
			throw new RestoreAbortException(context.job.messages.getMessage("USER_INTERRUPTED"));
			
			// Delta disk items are never uploaded here; restoreVddkVm applies them later. A
			// virtual-disk item is uploaded as a plain file only when restoreDisk returns false.
			if (!isDeltaDiskItem(file)
			&& (!isVirtualDiskItem(file) || !restoreDisk(resource, file, relocated, diskBackups, diskUploads, confirm)))
			{
				// Overwrite confirmation is asked per file only for machines that are not
				// VDDK-capable.
				if (!restoreSingleFile(file.getDestDir(), file.getLocalDir(), file.getFileName(),
				file.getFileEntry(), resource, preserve, relocated, diskBackups, diskUploads,
				confirm && !resource.isVddkCapable()))
				{
					result = false;
					logErrorWithReason(context.job.messages.getMessage("VMWARE_RESTORE_ERROR",
					title), "upLoadFileFail");
					// The first failed file stops the loop. The pending-transfer wait below still
					// runs before false is returned.
					break;
				}
				
				// After each uploaded file, waits for the session to become usable before the next
				// file starts.
				waitForTransfers();
			}
		}
		
		// Waits for every pending transfer to reach 100 and then resets them, even after a
		// failure.
		waitForTransfersWithProgress();
		return result;
	}
	
	/***************************************************************************
	 * Directory and file restore interface.
	 *
	 * @param targetDir target directory.
	 * @param sourceDir local working directory for file restore.
	 * @param destDir file name to restore as, or null for the entry's own name.
	 * @param fileEntry file to restore.
	 * @param resource virtual machine.
	 * @param preserve flag passed on when rewriting copied files.
	 * @param relocated if set, diskBackups and diskUploads are used to remap 
	 *   file paths.
	 * @param diskBackups list of original paths.
	 * @param diskUploads list of new paths.
	 * @param confirm if set, asks before overwriting an existing file.
	 ***************************************************************************/
	private boolean restoreSingleFile(String targetDir, String sourceDir, String destDir,
	BackupFileEntry2 fileEntry, VirtualMachineObject resource, boolean preserve, 
	boolean relocated, ArrayList diskBackups, ArrayList diskUploads, boolean confirm)
	{
		boolean result = true;
		String canonicalTarget, path;
		File file, file2, file3;
		// Holds the machine's canCopy answer for this file name. When it is true and preserve,
		// relocated or VDDK capability is set, the file is rewritten locally before upload.
		boolean macGuest = resource.canCopy(destDir);
		
		// Check the file type.
		if(!resource.acceptsPath(destDir))
		{
			// Files the machine does not accept are never rewritten with the preserve flag.
			preserve =false;
		}
		
		// Remapping needs two non-empty path lists of equal length; otherwise relocated is turned
		// off for this file.
		if(diskBackups==null || diskUploads==null || 	diskBackups.size()!=diskUploads.size() || 
			diskBackups.size()==0)
		{		
		// Path lists are missing or do not match.
			relocated =false;
		}
	
		
		// In preserve mode the overwrite prompt is skipped.
		if (preserve) confirm = false;
		
		try
		{
			String dirSep = FileOps.getSeparator(targetDir);
			// The trailing separator is removed only for mkdirs and is added back before the
			// target path is built.
			if (targetDir.endsWith(dirSep))
			targetDir = targetDir.substring(0, targetDir.length() - 1);
			session.mkdirs(targetDir);
			file = new File(fileEntry.getPath());
			String directoryName = null;
			
			// Example: targetDir "[ds1] vm1/" with separator "/", destDir null and entry path
			// ".../vm1.vmx" give mkdirs("[ds1] vm1") and canonicalTarget "[ds1] vm1/vm1.vmx".
			if (destDir != null)
			directoryName = destDir;

			else
			directoryName = file.getName();
			
			// Whether the target file is resolved through the task factory or built directly
			// depends on a flag table indexed by the session mode.
			if (USE_RESOLVED_FILE[session.getMode().ordinal()])
			file2 = taskFactory.resolveFile(FileOps.convertPath(targetDir), directoryName);
			
			else
			file2 = new File(targetDir, directoryName);
			
			if (!targetDir.endsWith(dirSep))
			targetDir = targetDir + dirSep;
			
			canonicalTarget = targetDir + directoryName;
			
			// A declined overwrite returns true, so the caller counts a skipped file as success
			// and goes on.
			if (confirm
			&& !confirmFileOverwrite(canonicalTarget, canonicalTarget, directoryName))
			return true;
			
			// The size of any existing target is added to the free space because that file will be
			// replaced. Example: 10 MB free, 5 MB existing and a 12 MB entry give 15 ≥ 12, so the
			// restore goes ahead.
			long lFreeSpace = session.getFreeSpace2(resource.getDatastore(), true);
			if(lFreeSpace + session.getSizeQuiet(canonicalTarget)	< fileEntry.getSize())
			{
				logErrorWithReason(context.job.messages.getMessage("VMWARE_RESTORE_ERROR",
				canonicalTarget), "insufficient space");
				return false;
			}
			
			if (macGuest && (preserve || relocated || resource.isVddkCapable()))
			{
				// The file is restored locally first, so that writeBackup can produce a rewritten
				// ".bak" copy, remapping paths when relocated is set.
				file3 = copyFileToTemp(sourceDir, directoryName, fileEntry);
				
				if (file3 == null)
				result = false;
				else
				{
					path = file3.getAbsolutePath();
					String backup = path + ".bak";
					resource.writeBackup(path, backup,
					preserve, relocated, diskBackups, diskUploads);
					
					InputStream in = new FileInputStream(backup);
					// Upload the rewritten .bak file with its own length.
					File uploadedfile = new File(backup);
					// The output stream is opened with the length of the ".bak" file, because that
					// rewritten file, not the original entry, is what gets uploaded.
					long fileLength=uploadedfile.length();
					OutputStream out;
					// If the output cannot be opened, the input is closed before the error reaches
					// the outer catch.
					try {out = session.openVddkOutput(canonicalTarget,fileLength);}
					catch (Exception e) {in.close(); throw e;}
					
					try
					{
						int byteCount;
						byte[] b = new byte[4096];
						
						// Copies in 4096-byte chunks; a write failure only marks the result false,
						// and both streams are still closed.
						while ((byteCount = in.read(b)) > 0)
						{
							out.write(b, 0, byteCount);
						}
					}
					
					catch (Exception e) {result = false;}
					
					finally 
					{
						// The output is closed first and the input after it, even if the first
						// close fails; an IOException from either marks the file failed.
						try 
						{
							try {if (out != null)out.close();}
							finally {if (in != null) in.close();}
						}  
						catch (IOException ioe) 
						{
							result = false; 
						}	
					}		
				}
			}
			
			else
			{
				// Without a rewrite, the restore task writes straight to canonicalTarget through
				// the session, keeping the entry's modification time. The post-restore task's
				// success becomes the result.
				Date modTime = RestoreFileTask.getModifiedTime(fileEntry);
				RestoreFileTask task = taskFactory.createTask(fileEntry, file2, 
					canonicalTarget, modTime.getTime(), session);
					task.execute();
					result = runPostRestore(canonicalTarget);
			}
		}
		
		catch (RestoreAbortException e)
		{
			// An abort inside is not rethrown; it only sets the job's interrupted flag, which
			// callers' loops pick up.
			context.job.interrupted = true;
			result = false;
		}
		
		catch (Exception e)
		{
			// Any other error is logged as an access failure on destDir and gives false.
			logError(context.job.messages.getMessage("VMWARE_ACCESS_FAILED",
			VCenterConnection.escapePath(destDir)));
			result = false;
		}
		
		return result;
	}
	
	/***************************************************************************
	 * Restores configuration file contents into the resource.
	 *
	 * @param resource configuration resource.
	 * @param files list of VirtualCenter restore items.
	 ***************************************************************************/
	private boolean applyConfigFiles(ConfigFileObject resource, ArrayList files)
		throws RestoreAbortException
	{
		// A null resource is a failure, while an empty or null file list counts as success.
		if (resource == null) return false;
		if (files == null || files.size() == 0) return true;
		
		for (RestoreFileItem file: (ArrayList<RestoreFileItem>)files)
		{
			// The interrupt check sits outside the per-file try, so a cancel still escapes as
			// RestoreAbortException.
			if (context.job.interrupted)
			throw new RestoreAbortException(context.job.messages.getMessage("USER_INTERRUPTED"));
			
			// A failure on one file is logged and the next file is tried. The method still
			// returns true.
			try
			{
				String path = file.getFileName();
				// Each configuration file is restored into its local directory under its own file
				// name before it is read.
				File localFile = copyFileToTemp(file.getLocalDir(), path, file.getFileEntry());
				
				if (localFile != null)
				{
					String fileFullPath = localFile.getCanonicalPath();
					String value="";
					DataInputStream in = new DataInputStream(new FileInputStream(fileFullPath));
					try
					{
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
						String strLine;
						// Lines are joined with no separator and decoded in the platform default
						// charset. Example: "a=1" and "b=2" become "a=1b=2".
						while ((strLine = br.readLine()) != null)
						value += strLine;
					}
					finally
					{
						in.close();
					}
					
					// Empty content is not applied.
					if (value.length() > 0)
					resource.setContent(path, value);
				}
			}
			
			catch (Exception e)
			{
				logErrorWithReason(context.job.messages.getMessage("VMWARE_RESTORE_ERROR",
				file.getFileName()), e.getMessage());
			}
		}
		
		return true;
	}
	
	/***************************************************************************
	 * Checks the UUID of the virtual machine and asks the user how to handle
	 * a conflict with an existing one.
	 *
	 * @param resource the virtual machine.
	 *
	 * @return true if validating uuid succeeds.
	 ***************************************************************************/
	private boolean handleVmUuid(VirtualMachineObject resource)
	{
		// Reset on every check. It becomes true only when the user accepts a new UUID, and callers
		// pass it on as the preserve flag to restoreFileItems.
		allowOverwrite = false;
		String displayName = resource.getName();
		String path = resource.getConfigPath();
		String uuid = resource.getUuid();
		
		if (uuid != null && !"".equals(uuid))
		{
			try
			{
				// A non-empty result means another machine already uses this UUID.
				String matchUuid = session.resolveUuid(uuid, path);
				
				if (matchUuid != null && !"".equals(matchUuid))
				{
					// The user is asked once per conflict unless an earlier answer of 3 or 5
					// applies to all.
					if (5 != uuidChoice
					&& 3 != uuidChoice)
					uuidChoice = reportUuidConflict(displayName, matchUuid);
					
					if (2 == uuidChoice
					|| 3 == uuidChoice)
					{
						logAndReport(context.job.messages.getMessage("VMWARE_VM_NEW_UUID", displayName));
						allowOverwrite = true;
						return true;
					}
					
					// A decline returns false without the UUID error below, so callers just skip
					// the machine.
					if (4 == uuidChoice
					|| 5 == uuidChoice)
					return false;	// User declined.

					// Any other answer, such as 0, interrupts the whole job.
					context.job.interrupted = true;
					return false;
				}
			}
			
			catch (Exception e)
			{
				/* Treat a failed lookup as a missing UUID. */
				uuid = null;
			}
		}
		
		// A missing UUID, or a lookup that threw, is logged as an access failure and rejects the
		// machine.
		if (uuid == null || "".equals(uuid))
		{
			logError(context.job.messages.getMessage("VMWARE_ACCESS_FAILED", displayName) 
			+ " " + context.job.messages.getMessage("VIRTUAL_MACHINE") + " UUID");
			
			return false;
		}
		
		return true;	// Good UUID.
	}
	
	/***************************************************************************
	 * Directory and file restore interface.
	 *
	 * @param virtualMachine the virtual machine.
	 * @param files list of VirtualCenter restore items.
	 ***************************************************************************/
	private boolean restoreVmItem(VirtualMachineObject virtualMachine, ArrayList files)
		throws RestoreAbortException
	{
		// A null machine fails without any prompt or change.
		if (virtualMachine == null) return false;
		VirtualMachine ref = null;
		ManagedEntity entity;
		// -1 means no existing copy. 0 means a live entity exists, 1 means the entry reports a
		// conflict, and 2 means its config file is already on the datastore.
		int vmType = -1;
		
		try
		{
			entity = virtualMachine.getEntity();
			if (entity != null)
			{
				ref = (VirtualMachine)entity;

				// When answerQuestion returns true for the live machine, the method returns false
				// at once without restoring.
				if (this.session.answerQuestion(ref, virtualMachine.getName(),virtualMachine.getInstanceUuid()))
				return false;
				vmType = 0;
			}
			
			else if (virtualMachine.hasConflict())
			vmType = 1;
			
			else if (session.existsQuiet(virtualMachine.getConfigPath()))
			vmType = 2;
		}
		
		catch (Exception e) {}
		
		String displayName = virtualMachine.getName();
		String uuid = VCenterConnection.escapePath(virtualMachine.getInstanceUuid());
		
		if (vmType >= 0)
		{
			// This answer is cached on the job, not on this handler, so a "replace all" or "skip
			// all" answer also holds outside this handler.
			if (5 != context.job.vmExistsChoice
			&& 3 != context.job.vmExistsChoice)
			context.job.vmExistsChoice = askReplaceVm(displayName);
			
			// Declining to replace always returns before any file is restored. Example: a
			// replaceable entry whose entity matches gives false, and other cases fall through to
			// shouldReplaceVm's answer.
			if (4 == context.job.vmExistsChoice
			|| 5 == context.job.vmExistsChoice)
			{
				logWithReason(context.job.restoreLabel, displayName);
				
				if (vmType == 1)
				return false;
				
				if (virtualMachine.isReplaceable() && (ref == null
				|| virtualMachine.matchesEntity(ref)))
				return false;
				
				return shouldReplaceVm(displayName, uuid);
			}
			
			if (0 == context.job.vmExistsChoice)
			throw new RestoreAbortException(context.job.messages.getMessage("USER_INTERRUPTED"));
		}
		
		// Checked only after the replace question, so the UUID prompt appears only for machines
		// the user chose to restore.
		if (!handleVmUuid(virtualMachine)) return false;
		
		if (vmType >= 0)
		{
			// A conflicting entry that cannot be deleted stops this machine.
			if (vmType == 1 && !virtualMachine.canDelete())
			{
				logErrorWithReason(context.job.messages.getMessage("VMWARE_RESTORE_ERROR", displayName),
				"removeConflictFail");
				
				return false;
			}
			
			else if (ref != null)
			{
				// Power off the VM if it is running.
				if (session.isPoweredOn(ref))
				{
					try
					{
						String message = context.job.messages.getMessage("VM_POWERING_OFF_VM", displayName);
						logAndReport(context.job.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", message));
						// A running machine is shut down before its files are replaced; if that
						// fails, the failure is logged and the machine is not restored.
						session.shutdownVm(ref, (String)null, (String)null);
					}
					
					catch (Exception e2)
					{
						String message = context.job.messages.getMessage("VMWARE_VM_AUTO_SHUTDOWN_GUEST_FAILED", displayName);
						String reason = e2.getMessage();
						String failure = context.job.messages.getMessage("MSG_WITH_REASON", message, reason);
						logError(failure);
						logWithReason(failure, "");
						logInfo(context.job.messages.getMessage("BS_GENERAL_MSG", context.job.restoreLabel, displayName));
						logWithReason(context.job.restoreLabel, displayName);
						return false;
					}
				}
				
				try
				{
					// Removing from inventory happens only in remote mode; a HostServerException
					// there stops this machine.
					if(session.getMode().isRemoteMode())
					{
						logAndReport(context.job.messages.getMessage("VM_REMOVE_FROM_INVENTORY", displayName));
						session.removeFromInventory(ref);
					}
				}
				
				catch (HostServerException h)
				{
					String d = context.job.messages.getMessage(context.job.removeVmMessage,
						displayName,
						new StringBuffer().append("(error: ").append(h.getMessage()).append(")").toString());
					logError(d);
					d = context.job.messages.getMessage("VMWARE_REREGIST_VM_AGAINST_HYPERVISOR_FAILED");
					logWithReason(d, "");
					return false;
					
				}
			}

		}
		
		// Files go back to their original paths (relocated false, no path lists), with overwrite
		// confirmation on and allowOverwrite from handleVmUuid as the preserve flag.
		return restoreFileItems(files, virtualMachine, allowOverwrite, false, null, null, displayName, true);
	}
	
	/***************************************************************************
	 * Asks how to resolve an existing item at the entry's path and applies
	 * the answer.
	 *
	 * @param entry the entry being restored.
	 * @param renable whether renaming the existing item is allowed.
	 ***************************************************************************/
	private boolean handleDuplicate(BackupEntry entry, boolean renable)
	{
		String oldPath = entry.getPath();
		// The suggested rename target is the entry's path with a unique suffix from the session.
		String renamePath = session.appendUniqueSuffix(oldPath);
		LogEntry event = new LogEntry("duplicated", null, entry.getName(), oldPath, null);
		event.setRenameTarget(renamePath, renable);
		// Goes through handleChoiceEvent, so the cached duplicate and rename answers from other
		// conflicts apply here too.
		String response = handleChoiceEvent(event);
		
		if ("rename".equals(response))
		{
			// A "rename" answer with renaming not allowed still returns true, without renaming
			// anything.
			if (renable)
			renameExisting(entry, renamePath);
		}
		
		else if ("overwrite".equals(response))
		{
			// Overwrite is allowed only when the existing item can be deleted. Skip, null or any
			// other answer returns false.
			if (!entry.canDelete())
			{
				logErrorWithReason(context.job.messages.getMessage("VMWARE_RESTORE_ERROR",
				entry.getName()), "removeConflictFail");
				
				return false;
			}
		}
		
		else return false;
		
		return true;
	}
	
	/***************************************************************************
	 * Asks for credentials until the resource accepts them or the user stops.
	 *
	 * @param resource a resource that requires credentials.
	 ***************************************************************************/
	private boolean restoreWithCredentials(CredentialRetryObject resource)
	{
		String[] credentials;
		
		while (true)
		{
			// The prompt is repeated until the resource accepts the credentials, the user gives
			// up, or lastError holds a non-login error.
			credentials = RestoreContext.askCredentials(taskFactory, resource.getName());
			
			// An empty array means the user stopped the prompt. Any other answer is read as a user
			// name at index 0 and a password at index 1.
			if (credentials.length == 0)
			{
				logAndReport(context.job.messages.getMessage("RESTORE_STOP_BY_USER"));
				return false;
			}
			
			resource.setCredentials(credentials[0], credentials[1]);
			
			if (resource.isValid())
			{
				// Session caches are cleared once the credentials are accepted.
				session.clearCaches();
				return true;
			}
			
			else if (lastError != null && !(lastError instanceof InvalidLogin))
			break;
		}
		
		lastError = null;
		return false;
	}
	
	/***************************************************************************
	 * Restores a tree node and then its children.
	 *
	 * @param node the node to restore.
	 ***************************************************************************/
	private void restoreTreeNode(RestoreTreeNode node)
		throws RestoreAbortException
	{
		if (node == null) return;
		
		if (context.job.interrupted)
		throw new RestoreAbortException(context.job.messages.getMessage("USER_INTERRUPTED"));
		BackupEntry entry = null;
		// Only nodes that carry an entry are resolved against the session; a null entry skips
		// straight to the children.
		if (node.hasEntry()) entry = node.resolve(session);
		ManagedEntity entity = null;
		// restoreFiles decides whether the entry is attached after its children. idle records that
		// a status line was already written, so the final skip message is not shown.
		boolean restoreFiles = true;
		boolean idle = false;
		// Any timer created below is reset in finally, on every return path.
		VddkCheckTimer vddkTimer = null;
		
		try
		{
			if (entry != null)
			{
				if (entry instanceof ConfigFileObject)
				{
					// For configuration entries the result of applying their files decides whether
					// the entry is attached afterwards.
					restoreFiles = applyConfigFiles((ConfigFileObject)entry, node.getItems());
				}
				
				else if (entry instanceof VirtualMachineObject)
				{
					VirtualMachineObject virtualMachine = (VirtualMachineObject)entry;
					ResourceLocation location = virtualMachine.getSourceLocation();
					ResourceLocation dataFolderLocation = virtualMachine.getTargetLocation();
					
					// Missing source or target locations are logged and the node's children are
					// not restored.
					if (location.getEntity() == null)
					{
						String message = context.job.messages.getMessage("OBJECT_NOT_FOUND",
						new StringBuffer().append("\"").append(location.getPath()).append("\"").toString());
						logErrorWithReason(context.job.messages.getMessage("VMWARE_RESTORE_ERROR",
						virtualMachine.getName()), message);
						
						return;

					}
					
					if (dataFolderLocation.getEntity() == null)
					{
						String message = context.job.messages.getMessage("VMWARE_RESTORE_VM_NOHOST",
						session.getDatastoreFilePath(dataFolderLocation.getPath(),
						location.getEntity()));
						
						logErrorWithReason(context.job.messages.getMessage("VMWARE_RESTORE_ERROR",
							virtualMachine.getName()), message);
						return;

					}
					
					// Polls once a second until startCheck succeeds, the timer expires or the job
					// is interrupted; only a successful check restores the machine.
					vddkTimer = VddkCheckTimer.create(virtualMachine, virtualMachine.getUuid());
					
					// Wait until the VM is ready, then restore it.
					while (true)
					{
						// An interrupt here returns quietly; the finally block still resets the
						// timer.
						if (context.job.interrupted)
						return;
						
						if (vddkTimer.isExpired())
						{
							logError(context.job.messages.getMessage("VMWARE_VM_NOT_READY", virtualMachine.getName()));
							return;
						}
						
						if (vddkTimer.isRetryDue())
						{
							if (vddkTimer.startCheck(context.job.environment.getHost(), "restore", null))
							{
								restoreFiles = restoreVmItem(virtualMachine, node.getItems());
								break;
							}
							
							// The first failed check sets the deadline to maxWait; each failure
							// schedules the next try retryDelay milliseconds later. Example: a
							// retryDelay of 30000 is shown as a retry after 30 seconds.
							vddkTimer.setExpiryIfUnset(VddkCheckTimer.maxWait);
							vddkTimer.scheduleRetry(VddkCheckTimer.retryDelay);
							logAndReport(new StringBuffer().append(context.job.messages.getMessage("VMWARE_VM_NOT_READY",
							virtualMachine.getName())).append(" ").append(context.job.messages.getMessage("RETRY",
							new Long(VddkCheckTimer.retryDelay/1000L))).toString());
						}
						
						new Gate().waitFor(1000L);
					}
				}
				
				else
				{
					// A placeholder entry is neither restored nor reported as skipped; its
					// children are still walked.
					if (entry instanceof ItemFactory && ((ItemFactory)entry).isPlaceholder())
					{
						restoreFiles = false;
						idle = true;
					}
				}
				
				// An existing, already-present entry may offer renaming when it conflicts.
				boolean isReplaceable = !entry.isNew() && entry.isPresent();
				
				if (restoreFiles)
				{
					entity = entry.getEntity();
					
					// Machines are skipped here because restoreVmItem has already settled their
					// conflicts.
					if (entity != null && !(entry instanceof VirtualMachineObject))
					{
						if (entry.matchesEntity(entity))
						{
							// A matching but inaccessible entity is only reported; the entry is
							// still attached later.
							if (!session.isEntityAccessible(entity))
							{
								idle = true;
								logAndReport(context.job.messages.getMessage("OBJECT_ALREADY_EXISTS",
								new StringBuffer().append("\"").append(entry.getName()).append("\"").toString()));
							}
						}
						
						else
						{
							if (!entry.isPresent())
							{
								// A conflicting entry that is not present gets the duplicate
								// prompt without a rename option; a refusal stops the node before
								// its children.
								if (entry.hasConflict())
								{
									// Does not support rename.
									if (!handleDuplicate(entry, false))
									{
										logErrorWithReason(context.job.messages.getMessage("VMWARE_RESTORE_ERROR",
										entry.getName()), "removeConflictFail");
										
										return;
									}
								}
								
								else if (!entry.isReplaceable())
								{
									// A non-replaceable entry that is not present is restored only
									// if the user agrees to reconfigure.
									if (!shouldReplaceVm(entry.getName(), entry.getInstanceUuid()))
									restoreFiles = false;
								}
							}
							
							else
							{
								/* Entity does not match and the path is taken. */
								String target = entry.getPath();
								// A present entry whose entity does not match gets the duplicate
								// prompt, offering rename only when isReplaceable holds.
								String renamePath = session.appendUniqueSuffix(target);
								LogEntry event = new LogEntry("duplicated", null, entry.getName(), target, null);
								event.setRenameTarget(renamePath, isReplaceable);
								String response = handleChoiceEvent(event);
								
								if ("rename".equals(response))
								{
									renameExisting(entry, renamePath);
									// After a rename the entity is cleared, so the entry is
									// attached under its parent folder as a new item.
									entity = null;
								}
								
								else if (!"overwrite".equals(response))
								{
									// A skip, or any answer other than overwrite, leaves the entry
									// unattached but still walks its children.
									restoreFiles = false;
									idle = true;
								}
							}
						}
					}
				}
				
				// With no existing entity, an entry that is not present cannot be rebuilt and the
				// node stops here.
				if (restoreFiles && entity == null)
				{
					if (!entry.isPresent())
					{
						logError(context.job.messages.getMessage("OBJECT_NOT_FOUND",
						new StringBuffer().append("\"").append(entry.getName()).append("\"").toString()));
						return;
					}
					
					else
					{
						logAndReport(context.job.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
						new StringBuffer().append(context.job.messages.getMessage("BS_RESTORE_FILE"))
						.append(" (").append(entry.getName()).append(")").toString()));
						
						idle = true;
						
						// Here renaming is offered whenever isReplaceable holds.
						if (entry.hasConflict())
						{
							if (!handleDuplicate(entry, isReplaceable))
							{
								logErrorWithReason(context.job.messages.getMessage("VMWARE_RESTORE_ERROR",
								entry.getName()), "removeConflictFail");
								
								return;
							}
						}
						
						// Entries needing credentials are restored through the retry prompt; if
						// the user gives up or an error ends the retries, the node stops before
						// its children.
						if (entry instanceof CredentialRetryObject)
						{
							if (!restoreWithCredentials((CredentialRetryObject)entry))
							{
								logError(context.job.messages.getMessage("VMWARE_RESTORE_ERROR",
								entry.getName()));
								
								return;
							}
						}
						
						else
						{
							// For other entries, isPending decides whether to go on. VDDK machines
							// also need their disk deltas applied first.
							restoreFiles = entry.isPending();
							
							if (restoreFiles && isVddkVm(entry))
							{
								restoreFiles = restoreVddkVm((VddkVirtualMachine)entry, node.getItems(), entry.getName());
							}
							
							if (!restoreFiles)
							{
								logError(context.job.messages.getMessage("VMWARE_RESTORE_ERROR",
								entry.getName()));
								
								return;
							}
						}
					}
				}
			}
			
			// Children are restored before this entry's own attach step below.
			RestoreTreeNode[] children = node.getChildNodes();
			
			if (children != null)
			{
				for (RestoreTreeNode child: children)
				restoreTreeNode(child);
			}	// End for children.
			
			if (restoreFiles && entry != null)
			{
				// Only a referenced entry can be attached; otherwise an error with the reason
				// "referenced object is missing" is logged.
				if (entry.isReferenced())
				{
					if (!idle)
					{
						logAndReport(context.job.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
						new StringBuffer().append(context.job.messages.getMessage("BS_RESTORE_FILE"))
						.append(" (").append(entry.getName()).append(")").toString()));
						idle = true;
					}
					
					boolean success = true;
					
					if (entity != null)
					{
						// An existing entity that does not match is attached to directly. When
						// there is no entity, the entry is attached under its parent and folder
						// with the ready flag.
						if (!entry.matchesEntity(entity))
						success = entry.attach(entity, true, ready);
					}
					
					else success = entry.attach(entry.getParent(), entry.getFolder(), ready);

					if (!success)
					logError(context.job.messages.getMessage("VMWARE_RESTORE_ERROR", entry.getName()));
				}
				
				else
				{
					logErrorWithReason(context.job.messages.getMessage(
					"VMWARE_RESTORE_ERROR", entry.getName()), "referenced object is missing");
				}
			}
			
			// Entries that went through none of the reporting branches are reported as skipped.
			if (!idle && entry != null)
			logAndReport(context.job.messages.getMessage("VMWARE_RESTORE_SKIP", entry.getName()));
		}
		
		catch (Exception e)
		{
			// Any other error is logged with the entry's name; it is not rethrown, so the caller
			// goes on to the next sibling.
			logErrorWithReason(context.job.messages.getMessage("VMWARE_RESTORE_ERROR",
			entry.getName()), e.getMessage());
		}
		
		finally
		{
			// Release the check timer.
			if (vddkTimer != null) vddkTimer.reset();
		}
	}
	
	/***************************************************************************
	 * Restores virtual machines to a chosen datastore location, remapping the
	 * paths of their files.
	 * 
	 * @param files list of folder items.
	 * @param destination the chosen restore location.
	 **************************************************************************/
	private void restoreVmFiles(ArrayList files, TempDirOption destination)
	{
		// The two lists are rebuilt per machine and run in parallel: index i of diskBackups is an
		// original path and index i of diskUploads is its new path.
		ArrayList diskBackups;
		ArrayList diskUploads;
		String oldPath = "";
		
		try
		{
			// Only a DatastoreRestoreLocation gives a target; any other option makes every machine
			// fail with the reason noRestoreLocation.
			DatastoreRestoreLocation location = destination instanceof DatastoreRestoreLocation? 
				(DatastoreRestoreLocation)destination: null;
			
			for (RestoreFolderItem node: (ArrayList<RestoreFolderItem>)files)
			{
				if (context.job.interrupted)
				throw new RestoreAbortException(context.job.messages.getMessage("USER_INTERRUPTED"));
				BackupEntry entry = node.resolve(session);
				
				// Folder items that do not resolve to a virtual machine are ignored in this mode.
				if (!(entry instanceof VirtualMachineObject)) continue;
				VirtualMachineObject virtualMachine = (VirtualMachineObject)entry;
				
				String displayName = virtualMachine.getName();
				ArrayList children = node.getChildren();
				
				if (children == null || children.size() == 0)
				{
					logErrorWithReason(context.job.messages.getMessage("VMWARE_RESTORE_ERROR", displayName),
					"noFiles");
					
					continue;
				}
				
				if (location == null)
				{
					logErrorWithReason(context.job.messages.getMessage("VMWARE_RESTORE_ERROR", displayName),
					"noRestoreLocation");
					
					continue;
				}
				
				// The chosen datacenter, compute resource, host and datastore are validated
				// together for the machine's target name; any result other than Valid is logged as
				// the reason.
				LocationCheckResult valid = session.validateLocation(
					location.getDatacenter(), location.getComputeResource(),
					location.getHost(), location.getDatastore(), virtualMachine.getTargetName());
				
				if (valid != LocationCheckResult.Valid)
				{
					logErrorWithReason(context.job.messages.getMessage("VMWARE_RESTORE_ERROR", displayName),
					valid.toString());
					
					continue;
				}
				
				String dc = VCenterConnection.unescapePath(location.getDatacenter());
				String metaPath = virtualMachine.getConfigPath();
				
				// Directory that holds the virtual machine's files.
				String metaDir = metaPath.substring(0, metaPath.lastIndexOf(pathSeparator));
				// Example: a config path "[ds1] vm1/vm1.vmx" with separator "/" is cut to "[ds1]
				// vm1"; after normalizeDir a trailing separator is ensured.
				metaDir = session.normalizeDir(metaDir);
				if (!metaDir.endsWith(pathSeparator))
				metaDir = metaDir + pathSeparator;
				String targetPath = virtualMachine.getRestorePath(dc,
					location.getComputeResource(), location.getHost(),
					location.getDatastore());
				oldPath = VCenterConnection.escapePath(targetPath);
					
				// A null escaped restore path means the machine has no usable target.
				if (oldPath == null)
				{
					logErrorWithReason(context.job.messages.getMessage("VMWARE_RESTORE_ERROR",
					displayName), "invalidRestoreLocation");
					
					continue;
				}
					
				// Runs before any file is copied, so a refused UUID leaves the machine untouched
				// and it is reported as skipped.
				if (!handleVmUuid(virtualMachine))
				{
					logAndReport(context.job.messages.getMessage("VMWARE_RESTORE_SKIP", oldPath));
					continue;
				}
				
				/* Map the original directories to the new datastore directory. */
				String path = session.getDatastoreFilePath(dc, (Datastore)location.getDatastore());
				// The datastore directory always ends with the separator, so file names can be
				// appended directly.
				String dstDir = session.normalizeDir(path);
				if (!dstDir.endsWith(pathSeparator)) dstDir = dstDir + pathSeparator;
				diskBackups = new ArrayList();
				diskUploads = new ArrayList();
				// The first pair maps the machine's original directory to the new datastore
				// directory.
				diskBackups.add(session.fromDatastorePath(metaDir));
				diskUploads.add(session.fromDatastorePath(dstDir));
				
				for (RestoreFileItem file: (ArrayList<RestoreFileItem>)children)
				{
					String backupDir = file.getRemotePath();
					String fileName = file.getFileName();
					boolean multiFile = false;
					
					// Files outside the machine's directory each get their own pair. The original
					// full path maps to a bare file name, or to the file's parent path plus the
					// name when another child has the same name in a different remote directory.
					// Example: two "disk.vmdk" in different directories keep their parent paths,
					// while a unique "x.iso" maps to "x.iso".
					if (!backupDir.startsWith(metaDir))
					{
						for (RestoreFileItem item: (ArrayList<RestoreFileItem>)children)
						{
							if (item.getFileName().equals(fileName)
							&& !item.getRemotePath().equals(backupDir))
							{
								multiFile = true;
								break;
							}
						}
						
						String destDir = "";
						
						if (multiFile)
						{
							// Keep distinct paths for nodes having duplicate filenames.
							destDir = file.getParentPath();
							if (!destDir.endsWith(pathSeparator))
							destDir = destDir + pathSeparator;
							file.setParentPath(destDir);
						}
						
						if (!backupDir.endsWith(pathSeparator))
						backupDir = backupDir + pathSeparator;
						diskBackups.add(session.fromDatastorePath(backupDir + fileName));
						diskUploads.add(destDir + fileName);
					}

					// Every file's destination is prefixed with the new datastore directory,
					// whether or not it was remapped above.
					file.setDestPath(dstDir + file.getDestPath());
				}
				
				// Files are restored with remapping on and confirmation on. The machine is
				// attached only if every file succeeded, it is pending, and any VDDK delta restore
				// succeeded.
				if (restoreFileItems(children, virtualMachine, allowOverwrite, true, diskBackups, diskUploads, oldPath, true))
				{
					logAndReport(context.job.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
					new StringBuffer().append(context.job.messages.getMessage("BS_RESTORE_FILE"))
					.append(" (").append(oldPath).append(")").toString()));
					boolean result = entry.isPending();
					
					// Restore the disk data through VDDK for a VDDK virtual machine.
					if (result && isVddkVm(entry))
					{
						result = restoreVddkVm((VddkVirtualMachine)entry, node.getChildren(), oldPath);
					}
					
					if (result)
					result = virtualMachine.attach(virtualMachine.getParent(), virtualMachine.getFolder(), ready);
					if (!result)
					{
						logError(context.job.messages.getMessage("VMWARE_RESTORE_ERROR", oldPath));
					}
				}
			}
		}
		
		catch (Throwable e)
		{
			// Any error ends the whole loop, so the remaining machines are not restored. A cancel
			// becomes the interrupted flag and the error names the last target path.
			if (e instanceof RestoreAbortException) context.job.interrupted = true;
			logError(context.job.messages.getMessage("VMWARE_RESTORE_ERROR", oldPath));
			e.printStackTrace();
		}
	}
	
	/**
	 * Machines of this type need their disks rebuilt from delta files after the normal file
	 * upload.
	 */
	private boolean isVddkVm(BackupEntry entry)
	{
		return entry instanceof VddkVirtualMachine;
	}
	
	/**
	 * Items that wrap a VDDK disk file are sent to restoreDisk by restoreFileItems.
	 */
	private boolean isVirtualDiskItem(RestoreFileItem item)
	{
		Object file = item.getEntry();
		return file instanceof VmVddkDiskFile;
	}
	
	/**
	 * Items that wrap a VDDK delta file are left out of restoreFileItems and applied only in
	 * restoreVddkVm.
	 */
	private boolean isDeltaDiskItem(RestoreFileItem item)
	{
		Object file = item.getEntry();
		return file instanceof VmVddkDeltaFile;
	}
	
	/**
	 * Returning true tells restoreFileItems not to upload the item. It returns true when the user
	 * declines the overwrite, or after recording the disk when the disk file contains the source
	 * location.
	 */
	private boolean restoreDisk(
		VirtualMachineObject vm, 
		RestoreFileItem virtualDisk, 
		boolean entityToUpload,
		ArrayList diskBackups, 
		ArrayList diskUploads,
		boolean overwriteChecked)
		throws RestoreAbortException
	{
		VmVddkDiskFile diskFile = (VmVddkDiskFile)virtualDisk.getEntry();
		// The machine's config directory, taken out of datastore form, is the base the disk file
		// uses for its path pairs.
		String metaDir = session.fromDatastorePath(session.normalizeDir(
			FileOps.getParent(vm.getConfigPath())));

		if (!metaDir.endsWith(pathSeparator))
		metaDir = metaDir + pathSeparator;
		
		// Path pairs for the disk are added only when remapping to a new location
		// (restoreFileItems' relocated flag).
		if (entityToUpload)
		diskFile.addFiles(metaDir, diskBackups, diskUploads);
		
		// Skip the disk if the user declines to overwrite it.
		if (overwriteChecked && diskFile.isValid()
		&& !confirmFileOverwrite(diskFile.getDiskName(),
		context.job.messages.getMessage("VMWARE_VDDK_VDISK"),
		diskFile.getDiskName()))
		{
			logAndReport(context.job.messages.getMessage("VMWARE_RESTORE_SKIP",
			new StringBuffer().append(context.job.messages.getMessage("VMWARE_VDDK_VDISK"))
				.append(" - ").append(diskFile.getDiskName()).toString()));
			
			return true;
		}
		
		// Recording the disk name is what lets restoreVddkVm apply deltas to this disk later.
		restoredDiskNames.add(diskFile.getDiskName());
		return diskFile.contains(vm.getSourceLocation());
	}
	
	/**
	 * Applies the restored delta chains to the machine's disks through VDDK. Ordered delta items
	 * are streamed or staged per disk, and change tracking is enabled after a successful pass.
	 */
	private boolean restoreVddkVm(VddkVirtualMachine vm, ArrayList files, String title)
	{
		// Nothing to apply counts as success.
		if (vm == null || files == null || files.size() == 0) return true;
		String tip = null;
		
		// When VDDK is disabled, unavailable, or does not support the machine, the failure and its
		// reason are logged and false is returned.
		if (!session.isVddkEnabled())
		tip = context.job.messages.getMessage("VMWARE_VDDK_NOT_ENABLE");
		else if (!session.isVddkAvailable() || !session.isVmSupported())
		tip = context.job.messages.getMessage("VMWARE_VDDK_NOT_SUPPORT");
		
		if (tip != null && !"".equals(tip))
		{
			logError(new StringBuffer().append(context.job.messages.getMessage("VMWARE_VDDK_RESTORE_FAILED"))
				.append(" ").append(context.job.messages.getMessage("VIRTUAL_MACHINE")).append(" = \"")
				.append(vm.getName()).append("\"").append(" ").append(context.job.messages.getMessage("REASON"))
				.append(" = \"").append(tip).append("\"").toString());
			return false;
		}
		
		logAndReport(new StringBuffer().append(context.job.messages.getMessage("VMWARE_VDDK_RESTORE_START"))
		.append(" ").append(context.job.messages.getMessage("VIRTUAL_MACHINE")).append(" = \"")
		.append(vm.getName()).append("\"").toString());
		
		try
		{
			vm.connect();
			Collection virtualDisks = (Collection)vm.getChildren();
			ArrayList fileList;
			
			for (Object disk: virtualDisks)
			{
				if (!(disk instanceof DiskInfo)) continue;
				// Only child disks that are DiskInfo and were recorded by restoreDisk in this pass
				// are processed.
				if (!restoredDiskNames.contains(((DiskInfo)disk).getDiskId())) continue;
				fileList = new ArrayList();
				
				for (RestoreFileItem file: (ArrayList<RestoreFileItem>)files)
				{
					// A disk's deltas are the delta items whose record number equals the disk's
					// VDDK key.
					if (file.isDelta()
					&& VddkUtil.getRecordExMailIdNumber(file.getFileEntry()) == ((DiskInfo)disk).getVddkKey())
					fileList.add(file);
				}
				
				if (fileList.size() == 0) continue;
				// Deltas are applied in dependency order; a chain that cannot be ordered throws
				// and fails the machine.
				RestoreFileItem[] orderedList = buildDiskList(fileList);
				
				for (RestoreFileItem item: orderedList)
				{
					if (context.job.interrupted)
					throw new VddkException(context.job.messages.getMessage("USER_INTERRUPTED"));
					
					if (!VddkSettings.staging)
					{
						String uri = item.getLocalDir();
						// Without staging, each delta streams into the disk through a
						// VddkOutputStream registered with the session, and the restore task
						// writes to the item's local path.
						VddkOutputStream out = new VddkOutputStream(this.session, (DiskInfo)disk, uri);
						session.addVddkOutput(out);
						Date modTime = RestoreFileTask.getModifiedTime(item.getFileEntry());
						taskFactory.createTask(
							item.getFileEntry(), 
							new File(uri),
							uri, modTime.getTime(),
							this.session).execute();
						
						runPostRestore(uri);
						
						// Polls every 500 ms until the session reports that all outputs are
						// finished, so the next delta starts only after this one is written.
						while (true)
						{
							if (context.job.interrupted)
							throw new VddkException(context.job.messages.getMessage("USER_INTERRUPTED"));
							if (session.finishOutputs()) break;
							new Gate().waitFor(500L);
						}
					}
					
					else
					{
						// Restore the delta file locally and apply it to the disk.
						File file = copyFileToTemp(item.getLocalDir(), item.getFileName(), item.getFileEntry());
						
						// With staging, each delta is restored to a local temp file first. A
						// missing file fails the whole machine.
						if (file == null)
						throw new VddkException(context.job.messages.getMessage("BROKEN_LINK_DELTA_TPLATE"));
						
						VmVddkDeltaFile.prepare(session, ((DiskInfo)disk), file.getCanonicalPath());
						file.delete();
						// The temp file is deleted and the item is removed from the caller's list
						// after it has been applied.
						files.remove(item);
					}
				}
			}
		}
		
		catch (Exception vddkExcpt)
		{
			logError(new StringBuffer().append(context.job.messages.getMessage("VMWARE_VDDK_RESTORE_FAILED"))
			.append(" ").append(context.job.messages.getMessage("VIRTUAL_MACHINE")).append(" = \"")
			.append(vm.getName()).append("\"").append(" ").append(context.job.messages.getMessage("REASON"))
			.append(" = \"").append(vddkExcpt.getMessage()).append("\"").toString());
			
			return false;
		}
		
		finally
		{
			// Runs on success and on failure. The disk name list is always emptied, so the next
			// machine starts with no recorded disks.
			vm.disconnect();
			logAndReport(context.job.messages.getMessage("VMWARE_VDDK_RESTORE_COMPLETED"));
			restoredDiskNames.clear();
		}
		
		try
		{
			// Runs only after the restore succeeded. A failure here is reported but still returns
			// true.
			vm.setChangeTracking(true);
		}
		
		catch (Exception vddkExcpt)
		{
			logAndReport(new StringBuffer().append(context.job.messages.getMessage("VMWARE_VDDK_DELTA_ERROR"))
			.append(" ").append(context.job.messages.getMessage("VIRTUAL_MACHINE")).append(" = \"")
			.append(vm.getName()).append("\"").append(" ").append(context.job.messages.getMessage("REASON"))
			.append(" = \"").append(vddkExcpt.getMessage()).append("\"").toString());
		}
		
		return true;
	}
	
	/**
	 * Builds one dependency per delta item from its record id, then gets them back as an ordered
	 * array. Each id is logged to the session in that order.
	 */
	private RestoreFileItem[] buildDiskList(ArrayList diskList)
		throws VddkException
	{
		// An empty input or an empty ordered result both throw "Delta is broken", which
		// restoreVddkVm turns into a failed machine.
		if (diskList.size() == 0) throw new VddkException("Delta is broken");
		ArrayList dependencyPairs = new ArrayList();
		Dependency dep;
		
		for (RestoreFileItem disk: (ArrayList<RestoreFileItem>)diskList)
		{
			// Items whose id does not parse into a dependency are dropped from the ordering.
			dep = Dependency.parse(VddkUtil.getRecordExMailId(disk.getFileEntry()), disk);
			if (dep != null) dependencyPairs.add(dep);
		}
		
		Object[] orderedList = VddkUtil.toOrderedArray(dependencyPairs);
		if (orderedList == null || orderedList.length == 0) throw new VddkException("Delta is broken");
		RestoreFileItem[] rv = new RestoreFileItem[orderedList.length];
		
		for (int i = 0; i < rv.length; i++)
		{
			rv[i] = (RestoreFileItem)orderedList[i];
			// Each item in the ordered result is cast back to a RestoreFileItem.
			session.logVddk(VddkUtil.getRecordExMailId(rv[i].getFileEntry()));
		}
		
		return rv;
	}
}
