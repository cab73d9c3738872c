/*
 * Drives a remote virtual-machine host over an SSH session by building vimsh or vim-cmd command
 * lines, running them with sshSession.execute and reading their text output. Each command is
 * getCommandPrefix, then the operation and its shellArg-quoted arguments, then getCommandSuffix,
 * so the mode flag set by the factory shapes every string. Output is either scanned for error
 * words by checkResult or parsed line by line into snapshot trees and task records. takeSnapshot2
 * only issues the create command, and waitForSnapshot2 then polls the task list until the newest
 * matching task ends.
 */
package com.ixdaria.vmhost;

import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.Sleeper;
import com.jscape.inet.ssh.SshException;
import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class VmshClient
		implements DebugFlags {

	private SshSession sshSession;
	/**
	 * Exactly one of vimsh and vimCmd is true, because the private constructor is reached only
	 * through the two factories; the quoting and prefix helpers branch on them.
	 */
	private boolean vimsh;
	private boolean vimCmd;
	/**
	 * Pauses between task-list polls in waitForSnapshot2.
	 */
	private Sleeper vmshGate_waitForSnapshot;
	private String vmHostName;

	/**
	 * In vimsh mode each command runs inside vimsh -n -e "...", so arguments are escaped for a
	 * double-quoted string.
	 */
	public static VmshClient newVimsh(SshSession sshSession,
			Sleeper vmshGate_waitForSnapshot,
			String vmHostName) {
		return new VmshClient(sshSession, true, false, vmshGate_waitForSnapshot,
				vmHostName);
	}

	/**
	 * In vim-cmd mode each argument is single-quoted for the remote shell.
	 */
	public static VmshClient newVimCmd(SshSession sshSession,
			Sleeper vmshGate_waitForSnapshot,
			String vmHostName) {
		return new VmshClient(sshSession, false, true, vmshGate_waitForSnapshot,
				vmHostName);
	}

	private VmshClient(SshSession sshSession,
			boolean vimsh, boolean vimCmd,
			Sleeper vmshGate_waitForSnapshot,
			String vmHostName) {

		this.sshSession = sshSession;
		this.vimsh = vimsh;
		this.vimCmd = vimCmd;
		this.vmshGate_waitForSnapshot = vmshGate_waitForSnapshot;
		this.vmHostName = vmHostName;
	}

// -------------------------------------------------------- Public Methods

	public String takeSnapshot2(final String sTmpVmDir, final String sSnapshotName,
			final String sDescription, final boolean bIncludeMemory)
			throws VmException {
		// Only issues snapshot.create, with the memory flag as 1 or 0, and returns null; the
		// output is printed in debug mode but not examined, so completion has to be confirmed by
		// waitForSnapshot2.
		if (debug) {
			System.out.println("Vmsh#takeSnapshot(): begin");
		}

		String sIncludeMemory = bIncludeMemory ? "1" : "0";

		String sQuotedDescription = vimCmd ? shellArg(sDescription) : "'" + shellArg(sDescription) + "'";
		// With vim-cmd, dir 12, name n1, description d and memory on, this builds vim-cmd
		// vmsvc/snapshot.create '12' 'n1' 'd' 1 with a trailing space.
		String sCmd = getCommandPrefix() + "vmsvc/snapshot.create " + shellArg(sTmpVmDir) + " " + shellArg(sSnapshotName) + " "
				+ sQuotedDescription + " " + sIncludeMemory + getCommandSuffix();
		if (debug) {
			System.out.println("Vmsh#takeSnapshot(): cmd: " + sCmd);
		}

		try {
			String sCmdOutput = sshSession.execute(sCmd);
			if (debug) {
				System.out.println("Vmsh#takeSnapshot(): done: " + sCmdOutput);
			}

			return null;
		} catch (SshException e) {
			throw new VmException("[Vmsh#takeSnapshot]", e);
		}
	}

	@SneakyThrows
	public void waitForSnapshot2(final String sTmpVmDir, final String sSnapshotName) {
		if (debug) {
			System.out.println("Vmsh#waitForSnapshot(): begin");
		}

		String sCmd = "";
		try {
			// The limit is in minutes, so the deadline below lies 180 × 60 × 1000 = 10,800,000 ms
			// ahead.
			final long MAX_TIME_SPENT = 3 * 60; // 180mins
			final long TIME_INTERVALL = 5 * 1000;

			sCmd = getCommandPrefix() + "vmsvc/get.tasklist " + shellArg(sTmpVmDir) + getCommandSuffix();
			long M_END_TIME = System.currentTimeMillis() + MAX_TIME_SPENT * 60 * 1000L;
			// One pause comes before the first poll, then another after each pass whose newest
			// task is neither success nor error.
			vmshGate_waitForSnapshot.sleep(TIME_INTERVALL);
			while (true) {
				if (System.currentTimeMillis() > M_END_TIME) {
					String sMessage = "[VmshGate.waitForSnapshot] Timeout after " + MAX_TIME_SPENT + " mins";
					throw new VmException(sMessage);
				}

				try {
					if (debug) {
						System.out.println("Vmsh#waitForSnapshot(): cmd: " + sCmd);
					}

					String s = sshSession.execute(sCmd);

					ArrayList oTasks = parseTaskList(s);

					TaskInfo2 oLastTask = null;
					// Among task ids containing both sSnapshotName and Snapshot, this fetches
					// task_info for each, drops those whose shouldSkip() is true and keeps the one
					// with the greatest startTime.
					for (Iterator it = oTasks.iterator(); it.hasNext();) {
						String sTask = (String) it.next();

						boolean bValidTask = sTask.indexOf(sSnapshotName) != -1 && sTask.indexOf("Snapshot") != -1;
						if (!bValidTask) {
							continue;
						}

						// *********** pull task info
						String sTaskCmd = getCommandPrefix() + "vimsvc/task_info " + shellArg(sTask) + getCommandSuffix();
						if (debug) {
							System.out.println("Vmsh#waitForSnapshot(): cmd: " + sTaskCmd);
						}
						s = sshSession.execute(sTaskCmd);
						TaskInfo2 oTaskInfo = parseTaskInfo(s);

						// *********** Store latest task
						if (oTaskInfo.shouldSkip()) {
							continue;
						}

						if (oLastTask == null) {
							oLastTask = oTaskInfo;
							continue;
						}

						// The startTime values compare as strings, which follows time order only
						// when the host prints them in one fixed-width format.
						if (oLastTask.startTime.compareTo(oTaskInfo.startTime) < 0) {
							oLastTask = oTaskInfo;
						}
					}

					// No matching task, which includes an empty task list, ends the wait without
					// error.
					if (oLastTask == null) {
						break;
					}

					if ("success".equals(oLastTask.state)) {
						break;
					} else if ("error".equals(oLastTask.state)) {
						// Two exact error texts get their own exception types, and any other text
						// becomes a VmException carrying the message.
						if ("Another task is already in progress.".equals(oLastTask.errorMessage)) {
							throw new TaskBusyException("Another task is already in progress.");

						} else if ("Cannot take a memory snapshot, since the virtual machine is configured with independent disks.".equals(oLastTask.errorMessage)) {
							throw new IndependentDisksException("Cannot take a memory snapshot, since the virtual machine is configured with independent disks.");

						} else {
							String sMessage = "[VmshGate.waitForSnapshot] Failed to create snapshot. Error="
									+ oLastTask.errorMessage;
							throw new VmException(sMessage);
						}
					}
				} catch (SshException e) {
					// An SSH failure on any poll aborts the wait without retrying.
					String sMessage = "[VmshGate.waitForSnapshot] Unexpected SshException: " + e.getMessage();
					throw new VmException(sMessage, e);
				}

				vmshGate_waitForSnapshot.sleep(TIME_INTERVALL);
			}
		} finally {
			if (debug) {
				System.out.println("Vmsh#waitForSnapshot(): done:");
			}
		}
	}

	/**
	 * Locates sSnapshotName in the snapshot tree, refuses trees with sub-branches, then removes
	 * the snapshot by position rather than by name. Returns false when no line matches and true
	 * after the remove command runs; SSH failures become VmException.
	 */
	@SneakyThrows
	public boolean removeSnapshot2(final String sTmpVmDir, final String sSnapshotName) {
		if (debug) {
			System.out.println("Vmsh#removeSnapshot(): begin");
		}

		// *************************************************************
		// 1. Grab snapshot tree
		// *************************************************************
		String sCmd = getCommandPrefix() + "vmsvc/snapshot.get " + shellArg(sTmpVmDir) + getCommandSuffix();

		if (debug) {
			System.out.println("Vmsh#removeSnapshot(): cmd1/2: " + sCmd);
		}

		String sCmdOutput = null;
		try {
			sCmdOutput = sshSession.execute(sCmd);
			if (debug) {
				System.out.println("Vmsh#removeSnapshot(): result1/2: " + sCmdOutput);
			}
		} catch (SshException e) {
			throw new VmException(e.getMessage(), e);
		}

		// *************************************************************
		// 2. Parse snapshot tree
		//
		// |-ROOT
		//-Snapshot Name: snap1
		//--Snapshot Name: snap2
		//----Snapshot Name: snap3
		// *************************************************************
		StringTokenizer st = new StringTokenizer(sCmdOutput, "\n");

		// iRootIndex counts |-ROOT lines from 0, while iDepth resets to 0 at each root and then
		// only grows, so it holds the deepest depth seen under that root; iMinDepth and
		// iMatchRootIndex keep the last match.
		int iMinDepth = -1;
		int iMatchRootIndex = -1;
		int iDepth = -1;
		int iRootIndex = -1;

		while (st.hasMoreTokens()) {
			String s = st.nextToken().trim();

			if (s.equals("|-ROOT")) {
				iRootIndex++;
				iDepth = 0;

				continue;
			}

			if (!s.startsWith("-") || s.indexOf("Snapshot Name") == -1) {
				continue;
			}

			// Depth is half the leading-dash count minus one, by integer division: --Snapshot
			// Name: snap2 gives 2, then 1, depth 0; ----Snapshot Name: snap3 gives 4, then 2,
			// depth 1; a single dash gives -1.
			int dCount = 0;
			for (int i = 0; i < s.length() && s.charAt(i) == '-'; i++, dCount++)
				;
			dCount = dCount / 2;

			int iNodeDepth = dCount - 1;

			if (iNodeDepth > iDepth) {
				iDepth = iNodeDepth;
			}

			// This is a suffix match, so any line ending with sSnapshotName qualifies, and a later
			// match overwrites an earlier one.
			if (!s.endsWith(sSnapshotName)) {
				continue;
			}

			iMinDepth = iDepth;
			iMatchRootIndex = iRootIndex;
		}

		// A match found before any |-ROOT line keeps iMatchRootIndex at -1 and counts as not
		// found.
		if (iMinDepth == -1 || iMatchRootIndex == -1) {
			return false;
		}

		if (containsSubBranches(sCmdOutput)) {
			String sEbsErrorMsg = "Unable to delete backup snapshot. " + "To fix this, you must either remove snapshot trees "
					+ "with multiple sub-branches from your snapshots, upgrade to ESXi VI Foundation " + "or switch to ESX.";
			throw new SubBranchException(sEbsErrorMsg);
		}

		// *************************************************************
		// 3. Actually remove the snapshot
		// *************************************************************
		sCmd = getCommandPrefix() + "vmsvc/snapshot.remove " + shellArg(sTmpVmDir) + " 0 " + iMinDepth + " "
				+ iMatchRootIndex + getCommandSuffix();
		// The remove command passes 0, then the recorded depth, then the root index, so depth 1
		// under the first root ends in 0 1 0.
		if (debug) {
			System.out.println("Vmsh#removeSnapshot(): cmd2/2: " + sCmd);
		}

		try {
			String sCmdOutput2 = sshSession.execute(sCmd);
			if (debug) {
				System.out.println("Vmsh#removeSnapshot(): done: " + sCmdOutput2);
			}
		} catch (SshException e) {
			throw new VmException(e.getMessage(), e);
		}

		return true;
	}

	/**
	 * Returns null when the power.off output passes checkResult. An SSH failure is returned as its
	 * message rather than thrown, while an error word in the output still throws VmException out
	 * of checkResult.
	 */
	public String poweroffGuest2(final String sTmpVmDir) {
		if (debug) {
			System.out.println("Vmsh#poweroffGuest(): begin");
		}

		String sCmd = getCommandPrefix() + "vmsvc/power.off " + shellArg(sTmpVmDir) + getCommandSuffix();
		if (debug) {
			System.out.println("Vmsh#poweroffGuest(): cmd: " + sCmd);
		}

		String sCmdOutput;
		try {
			sCmdOutput = sshSession.execute(sCmd);
			if (debug) {
				System.out.println("Vmsh#poweroffGuest(): done: " + sCmdOutput);
			}
			return checkResult(sCmdOutput);
		} catch (SshException e) {
			if (debug) {
				System.out.println("Vmsh#poweroffGuest(): failed");
			}
			return e.getMessage();
		}
	}

	/**
	 * Follows the same contract as poweroffGuest2, applied to power.on.
	 */
	public String powerOnGuest(final String sTmpVmDir) {
		if (debug) {
			System.out.println("Vmsh#power.on(): begin");
		}

		String sCmd = getCommandPrefix() + "vmsvc/power.on " + shellArg(sTmpVmDir) + getCommandSuffix();
		if (debug) {
			System.out.println("Vmsh#power.on(): cmd: " + sCmd);
		}

		String sCmdOutput;
		try {
			sCmdOutput = sshSession.execute(sCmd);
			if (debug) {
				System.out.println("Vmsh#power.on(): done: " + sCmdOutput);
			}
			return checkResult(sCmdOutput);
		} catch (SshException e) {
			if (debug) {
				System.out.println("Vmsh#power.on(): failed");
			}
			return e.getMessage();
		}
	}

	/**
	 * Returns null after solo/registervm succeeds; error output is raised as VmException by
	 * checkResult, and an SSH failure is wrapped in VmException.
	 */
	@SneakyThrows
	public String registerVm2(final String sRemoteVmxPath) {
		if (debug) {
			System.out.println("Vmsh#registerVm(): begin");
		}

		// Under vimsh the path a b.vmx produces vimsh -n -e "solo/registervm \"a b.vmx\"".
		String sQuotedPath = vimCmd ? shellArg(sRemoteVmxPath) : getQuote() + shellArg(sRemoteVmxPath) + getQuote();
		String sCmd = getCommandPrefix() + "solo/registervm " + sQuotedPath
				+ getCommandSuffix();
		if (debug) {
			System.out.println("Vmsh#registerVm(): cmd: " + sCmd);
		}

		String sCmdOutput;
		try {
			sCmdOutput = sshSession.execute(sCmd);
			if (debug) {
				System.out.println("Vmsh#registerVm(): done: " + sCmdOutput);
			}
			checkResult(sCmdOutput);

			return null;
		} catch (SshException e) {
			throw new VmException("[Vmsh#registerVm]", e);
		}
	}

	/**
	 * Returns null on success and throws VmException for error output or for SSH failure.
	 */
	public String unregisterVm2(final String sTmpVmDir)
			throws VmException {
		if (debug) {
			System.out.println("Vmsh#unregisterVm(): begin");
		}

		String sCmd = getCommandPrefix() + "vmsvc/unregister  " + shellArg(sTmpVmDir) + getCommandSuffix();
		if (debug) {
			System.out.println("Vmsh#unregisterVm(): cmd: " + sCmd);
		}

		String sCmdOutput;
		try {
			sCmdOutput = sshSession.execute(sCmd);
			if (debug) {
				System.out.println("Vmsh#unregisterVm(): done: " + sCmdOutput);
			}
			checkResult(sCmdOutput);

			return null;
		} catch (SshException e) {
			if (debug) {
				System.out.println("Vmsh#unregisterVm(): failed");
			}
			throw new VmException("[Vmsh#unregisterVm]", e);
		}
	}

	// -------------------------------------------------------- Private Methods

	// Quotes a single argument for the remote shell; for vimsh the argument
	// sits inside the double-quoted -e string.
	private String shellArg(String s) {
		// A null argument becomes empty, giving '' under vim-cmd and nothing at all under vimsh.
		if (s == null) {
			s = "";
		}
		if (vimCmd) {
			// Each quote closes the quoted run, adds an escaped quote and reopens it, so it's
			// becomes 'it'\''s'.
			return "'" + s.replace("'", "'\\''") + "'";
		}
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// These four characters stay special inside double quotes, so each one gets a
			// backslash and a$b becomes a\$b.
			if (c == '\\' || c == '"' || c == '$' || c == '`') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Under vimsh the quote itself is escaped because the whole command already sits inside double
	 * quotes. The fallback text in these helpers is not reached through the factories, which
	 * always set one flag.
	 */
	private String getQuote() {
		if (vimsh) {
			return "\\\"";
		}
		if (vimCmd) {
			return "\"";
		}
		return "Cannot_determine_which_vimsh_to_call";
	}

	private String getCommandPrefix() {
		if (vimsh) {
			return "vimsh -n -e \"";
		}
		if (vimCmd) {
			return "vim-cmd ";
		}
		return "Cannot_determine_which_vimsh_to_call";
	}

	private String getCommandSuffix() {
		if (vimsh) {
			return "\"";
		}
		if (vimCmd) {
			return " ";
		}
		return "Cannot_determine_which_vimsh_to_call";
	}

	/**
	 * Returns null for null or clean output and otherwise throws VmException. The test is a
	 * case-insensitive substring search, so an error word anywhere in the output counts.
	 */
	@SneakyThrows
	private String checkResult(String sCmdOutput) {
		if (sCmdOutput == null) {
			return null;
		}

		String lowercaseOutput = sCmdOutput.toLowerCase();
		if (lowercaseOutput.indexOf("fault") > -1 || lowercaseOutput.indexOf("error") > -1 || lowercaseOutput.indexOf("exception") > -1 || lowercaseOutput
				.indexOf("failed") > -1) {
			if (debug) {
				System.out.println("Vmsh# result contains ERROR (fault|error| failed):" + sCmdOutput);
			}

			int iStart = -1, iEnd = -1;

			String sToken = "msg =";

			// When a msg = field is present, only its text up to the end of that line is thrown:
			// Fault: Msg = Busy followed by a newline yields Busy.
			if (-1 < (iStart = lowercaseOutput.indexOf(sToken))) {
				iEnd = lowercaseOutput.indexOf("\n", iStart);
				if (iEnd == -1) {
					iEnd = sCmdOutput.length();
				}
				throw new VmException(sCmdOutput.substring(iStart + sToken.length(), iEnd).trim());
			}

			throw new VmException(sCmdOutput);
		}

		if (lowercaseOutput.indexOf("invalid option") > -1) {
			if (debug) {
				System.out.println("Vmsh# result contains ERROR (invalid option):" + sCmdOutput);
			}

			int iStart = lowercaseOutput.indexOf("invalid option");
			int iEnd = lowercaseOutput.indexOf("\n", iStart);
			if (iEnd == -1) {
				iEnd = sCmdOutput.length();
			}
			throw new VmException(sCmdOutput.substring(iStart, iEnd).trim());
		}

		if (debug) {
			System.out.println("Vmsh# result contains no error: " + sCmdOutput);
		}
		return null;
	}

	// Returns true if a snapshot tree contains multiple sub-branches.
	private boolean containsSubBranches(String tree) {
		String oBuf;
		try {
			BufferedReader oOutputReader = new BufferedReader(new StringReader(tree));
			// *****************************************************************************
			// Check for multiple sub-branches on the snapshot tree
			// *****************************************************************************
			try {
				// matches() needs the whole line to fit, so only lines made of dashes followed by
				// |-CHILD count, and lines are not trimmed here.
				String sPattern = "^-+\\|-CHILD";
				int iPrevSnapshotDepth = 0;
				// line length represents the depth level of the snapshot

				while (null != (oBuf = oOutputReader.readLine())) {
					if (oBuf.equals("|-ROOT")) {
						// root
						iPrevSnapshotDepth = 0;
					} else if (oBuf.matches( sPattern  )) {
						// A qualifying line's length grows with its dashes. A line no longer than
						// the previous one since the last |-ROOT is a sibling or a step back, so
						// two --|-CHILD lines of length 9 in a row return true.
						if (iPrevSnapshotDepth >= oBuf.length()) {
							return true;
						}
						iPrevSnapshotDepth = oBuf.length();
					}
				}
			} finally {
				oOutputReader.close();
			}
		} catch (IOException ioe) {
			throw new RuntimeException("[Vmsh.containsSubBranches] This should never be thrown");
		}
		return false;
	}

	/**
	 * Collects task ids from get.tasklist output. The trailing comma is stripped before the
	 * quotes, and lines that then start with vim.Task: are kept without that prefix, so
	 * 'vim.Task:abc', yields abc.
	 */
	private ArrayList parseTaskList(final String sOutput) {
		ArrayList oTasks = new ArrayList(16);
		String oBuf;
		try {
			BufferedReader oOutputReader = new BufferedReader(new StringReader(sOutput));
			try {
				String sPattern = "vim.Task:";
				while (null != (oBuf = oOutputReader.readLine())) {
					if (debug) {
						System.out.println("Vmsh#getTaskList(): sLine=" + oBuf);
					}

					oBuf = oBuf.trim();
					if (oBuf.length() > 0)

					{

						oBuf = com.ixdaria.afc.util.StringUtil.stripEnd(oBuf, ',');
						oBuf = com.ixdaria.afc.util.StringUtil.stripStart(oBuf , '\'');
						oBuf = com.ixdaria.afc.util.StringUtil.stripEnd(oBuf , '\'');
						oBuf = com.ixdaria.afc.util.StringUtil.stripStart(oBuf , '\"');
						oBuf = com.ixdaria.afc.util.StringUtil.stripEnd(oBuf , '\"');

						if (!oBuf.startsWith(sPattern)) {
							continue;
						}

						String sTask = StringUtil.removeStart(oBuf, sPattern);
						oTasks.add(sTask);

						if (debug) {
							System.out.println("Vmsh#getTaskList(): Adding task, " + sTask);
						}
					}
				}
			} finally {
				oOutputReader.close();
			}
		} catch (IOException ioe) {
			throw new RuntimeException("[Vmsh.containsSubBranches] This should never be thrown");
		}

		return oTasks;
	}

	/**
	 * Fills a TaskInfo2 by matching trimmed lines against key prefixes. Keys that never appear
	 * leave their fields untouched, and a later line for the same key overwrites an earlier one;
	 * msg = counts only inside an error block.
	 */
	private TaskInfo2 parseTaskInfo(final String sOutput) {
		TaskInfo2 oTaskInfo = new TaskInfo2();

		String oBuf;
		try {
			BufferedReader oOutputReader = new BufferedReader(new StringReader(sOutput));
			try {
				String sStatePattern = "state = ";
				String sStartPattern = "startTime = ";
				String sEndPattern = "completeTime = ";
				String sErrPattern = "error = (vim.fault.";
				String sEndErrPattern = "},";
				String sErrMsgPattern = "msg = ";

				boolean bInsideError = false;
				while (null != (oBuf = oOutputReader.readLine())) {
					if (debug) {
						System.out.println("Vmsh#sTaskInfoOutput(): sLine=" + oBuf);
					}

					String oLine = oBuf.trim();
					if (oLine.startsWith(sStatePattern)) {
						oLine = StringUtil.removeStart(oLine, sStatePattern);

						oLine = com.ixdaria.afc.util.StringUtil.stripEnd(oLine , ',');
						oLine = com.ixdaria.afc.util.StringUtil.stripStart(oLine , '\'');
						oLine = com.ixdaria.afc.util.StringUtil.stripEnd(oLine , '\'');
						oLine = com.ixdaria.afc.util.StringUtil.stripStart(oLine, '\"');
						oLine = com.ixdaria.afc.util.StringUtil.stripEnd(oLine , '\"');

						oTaskInfo.state = oLine;

					} else if (oLine.startsWith(sStartPattern)) {
						oLine = StringUtil.removeStart(oLine, sStartPattern);
						oLine = com.ixdaria.afc.util.StringUtil.stripEnd(oLine, ',');
						oLine = com.ixdaria.afc.util.StringUtil.stripStart(oLine , '\'');
						oLine = com.ixdaria.afc.util.StringUtil.stripEnd(oLine , '\'');
						oLine = com.ixdaria.afc.util.StringUtil.stripStart(oLine , '\"');
						oLine = com.ixdaria.afc.util.StringUtil.stripEnd(oLine , '\"');

						oTaskInfo.startTime = oLine;

					} else if (oLine.startsWith(sEndPattern)) {
						oLine = StringUtil.removeStart(oLine, sEndPattern);
						oLine = com.ixdaria.afc.util.StringUtil.stripEnd(oLine , ',');
						oLine = com.ixdaria.afc.util.StringUtil.stripStart(oLine , '\'');
						oLine = com.ixdaria.afc.util.StringUtil.stripEnd(oLine , '\'');
						oLine = com.ixdaria.afc.util.StringUtil.stripStart(oLine , '\"');
						oLine = com.ixdaria.afc.util.StringUtil.stripEnd(oLine , '\"');

						oTaskInfo.completeTime = oLine;

					} else if (oLine.startsWith(sErrPattern)) {
						bInsideError = true;

					} else if (bInsideError && oLine.startsWith(sEndErrPattern)) {
						bInsideError = false;

					} else if (bInsideError && oLine.startsWith(sErrMsgPattern)) {
						oLine = StringUtil.removeStart(oLine, sErrMsgPattern);
						oLine = com.ixdaria.afc.util.StringUtil.stripEnd(oLine , ',');
						oLine = com.ixdaria.afc.util.StringUtil.stripStart(oLine , '\'');
						oLine = com.ixdaria.afc.util.StringUtil.stripEnd(oLine, '\'');
						oLine = com.ixdaria.afc.util.StringUtil.stripStart(oLine , '\"');
						oLine = com.ixdaria.afc.util.StringUtil.stripEnd(oLine , '\"');

						oTaskInfo.errorMessage = oLine;
					}
				}
			} finally {
				oOutputReader.close();
			}
		} catch (IOException ioe) {
			throw new RuntimeException("[Vmsh.containsSubBranches] This should never be thrown");
		}

		return oTaskInfo;
	}

}
