/*
 * Validates Exchange backup jobs while the inherited iteration advances: hasNext looks at the last
 * pending entry, sets a flag for each kind of file it recognises, and checks that full-backup log
 * files run in consecutive hex sequence. onEnd turns absent files (GUID, .stm, .edb, .chk or the
 * VSS XML manifests) into deduplicated template events in the extra items, and reportErrors fires
 * them all. vssMode picks the rule set: VSS checks the manifests at the root job and .chk files,
 * the other mode checks GUID, .stm and whether .stm and .edb come from matching jobs. The file
 * flags and lastLogSeq are set here but never cleared by this class.
 */
package com.ixdaria.encryptedio;

import java.util.ArrayList;
import java.util.Iterator;

import com.ixdaria.afc.event.ContextEventSource;
import com.ixdaria.afc.event.TemplateEvent;
import com.ixdaria.afc.util.FileOps;

public class ExchangeLogSetValidator extends BackupFileIterator
{
	private boolean vssMode = false;
	/**
	 * Initialised from vssMode before the constructor assigns it, so it starts false.
	 */
	private boolean hasGuid = vssMode;
	private boolean hasStm = false;
	private boolean hasEdb = false;
	private boolean hasChk = false;
	private boolean hasTmpLog = false;
	private boolean has2007 = false;		// 2007 version never includes stm files
	private String stmBackupJob = "";
	private String edbBackupJob = "";
	private long stmTime = 0;
	private long edbTime = 0;
	private final long maxTimeDiff = 7200000;	// allowed gap (2 hours) between backup time of *.edb and *.stm before giving a warning
	private boolean hasComponentsXml = false;
	private boolean hasWritersXml = false;

	/**
	 * Last log sequence number accepted; -1 means none has been seen yet.
	 */
	private long lastLogSeq = -1;

	public ExchangeLogSetValidator(FileBSetValidator aValidationSet, boolean aVssMode)
	{
		super(aValidationSet);
		vssMode = aVssMode;
	}

	public boolean hasNext()
	{
		/* call super class implementation */
		boolean result = super.hasNext();

		String path = getBackupJob();
		if ((path != null) && (path.length() > 0))
		{
			ArrayList pendingFiles = getPendingFiles();
			if ((pendingFiles != null) && (!pendingFiles.isEmpty()))
			{
				// The newest pending entry, at the end of the list, is the one inspected.
				FileEntry entry = (FileEntry)pendingFiles.get(pendingFiles.size() - 1);

				if ((!entry.isDir()) && (entry.isCompleted()))
				{
					String fileName = FileOps.getFileName(entry.getFullPath());
					String bjPath = entry.getBackupJob();
					// A 2007 extension type on any entry switches off the .stm checks in onEnd.
					if ("2007".equals(entry.getExtType())) { has2007 = true; }

					if ("Guid".equals(fileName))
					{
						hasGuid = true;
					}
					else
					if (fileName.toLowerCase().endsWith(".stm"))
					{
						hasStm = true;
						// Checksum pair and link checksum entries still set hasStm, but only the
						// real file supplies the time and job used by the mismatch check.
						if (!entry.isChecksumPairFile() && !entry.isLinkChecksumFile())
						{
							// getLastModified returns a string; Long.parseLong throws
							// NumberFormatException if it is not numeric, and nothing here catches
							// it.
							stmTime = Long.parseLong(entry.getLastModified());
							stmBackupJob = bjPath;
						}
					}
					else
					if (fileName.toLowerCase().endsWith(".edb"))
					{
						hasEdb = true;
						if (!entry.isChecksumPairFile() && !entry.isLinkChecksumFile())
						{
							edbTime = Long.parseLong(entry.getLastModified());
							edbBackupJob = bjPath;
						}
					}
					else if (fileName.toLowerCase().endsWith(".chk"))
					{
						hasChk = true;
					}
					else if (fileName.toLowerCase().endsWith("tmp.log"))
					{
						hasTmpLog = true;
					}
					else if (vssMode)
					{
						// components.xml and writers.xml are recorded only in VSS mode.
						if ("components.xml".equals(fileName))
						{
							hasComponentsXml = true;
						}
						else if ("writers.xml".equals(fileName))
						{
							hasWritersXml = true;
						}
					}


					// Log sequences are checked for jobs three levels deep in VSS mode and two
					// levels deep otherwise.
					if (vssMode)
					{
						if (isThreeLevelsDeep(getBackupJob()))
						{
							checkLogSequence(entry);
						}
					}
					else
					{
						if (isTwoLevelsDeep(getBackupJob()))
						{
							checkLogSequence(entry);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Only full-backup entries or links to full backups take part. A name that fails to parse is
	 * fired at once as an error instead of being queued. A repeated number is ignored, the first
	 * number is stored, and a gap queues an event naming the expected next number in hex before
	 * resynchronising; e.g. last 0x1A, next 0x1C queues an event with "1b" and lastLogSeq becomes
	 * 0x1C.
	 */
	private void checkLogSequence(FileEntry entry)
	{
		if (!(entry.isFullBackupFile() || entry.isLink2Full())) { return; }

		String fullPath = entry.getFullPath();
		String logFileName = FileOps.getFileName(fullPath);

		if (isSkippable(logFileName)) { return; }

		long seq = -1;

		try
		{
			seq = parseLogSeq(logFileName);
		}
		catch (NumberFormatException nfe)
		{
			Object msgArgs[] = { fullPath, nfe.getMessage() };
			TemplateEvent event = new TemplateEvent("NUMBER_FORMAT_LOG_SEQ_TPLATE", msgArgs);
			getEventSource().fireErrorEvent(event); // Always ERROR
			return;
		}

		// -1 means the name is not a .log file or does not start with a letter.
		if (seq == -1 || lastLogSeq == seq) { return; }

		if (lastLogSeq == -1)
		{
			lastLogSeq = seq;
		}
		else
		{
			if (seq != lastLogSeq + 1)
			{
				Object msgArgs[] = { Long.toHexString(lastLogSeq + 1), fullPath };
				TemplateEvent event = new TemplateEvent("UNLINKED_LOG_SEQ_TPLATE", msgArgs);
				getExtraItems().add(event);
				lastLogSeq = seq;
			}
			else
			{
				lastLogSeq = seq;
			}
		}
	}

	@Override
	public void reportErrors()
	{
		TemplateEvent event = null;

		Iterator itr = getExtraItems().iterator();
		while (itr.hasNext())
		{
			event = (TemplateEvent)itr.next();
			if (getEventSource() instanceof ContextEventSource)
			{
				((ContextEventSource)getEventSource()).reportErrorEvent(event, getFileSystem().getBackupSetId(), getFileSystem().getBackupSetName());
			}
			else
			{
				getEventSource().fireErrorEvent(event);
			}
		}
	}


	@Override
	public void onEnd()
	{
		// No checks run unless hasMoreFiles() is true.
		if (!hasMoreFiles()) { return; }

		// The root job only gets the VSS manifest checks, then returns.
		if ("root".equals(getBackupJob()))
		{
			if (vssMode)
			{
				/* check for 'components.xml' */
				if (!hasComponentsXml)
				{
					setModified(true);
					// Generate event; add to extra items
					TemplateEvent event = new TemplateEvent("NO_COMPONENTS_XML_TPLATE", null);
					if (!(getExtraItems().contains(event)))
					{
						getExtraItems().add(event);
					}
				}
				/* check for 'writers.xml' */
				if (!hasWritersXml)
				{
					setModified(true);
					// Generate event; add to extra items
					TemplateEvent event = new TemplateEvent("NO_WRITERS_XML_TPLATE", null);
					if (!(getExtraItems().contains(event)))
					{
						getExtraItems().add(event);
					}
				}
			}
			return;
		}

		if (!vssMode) // vss mode does not check GUID
		{
			// Outside VSS, jobs two levels deep, where log sequences are checked, skip the GUID,
			// .stm and .edb checks below.
			if (isTwoLevelsDeep(getBackupJob())) { return; }

			/* check for 'GUID' */
			if (!hasGuid)
			{
				setModified(true);
				// Generate event; add to extra items
				Object msgArgs[] = { getBackupJob() };
				TemplateEvent event = new TemplateEvent("NO_GUID_TPLATE", msgArgs);
				if (!(getExtraItems().contains(event)))
				{
					getExtraItems().add(event);
				}
			}

			/* check for '*.stm' unless version 2007 */
			if (!has2007 && !hasStm)
			{
				setModified(true);
				// Generate event; add to extra items
				Object msgArgs[] = { getBackupJob() };
				TemplateEvent event = new TemplateEvent("NO_STM_TPLATE", msgArgs);
				if (!(getExtraItems().contains(event)))
				{
					getExtraItems().add(event);
				}
			}

			/* check that *.stm and *.edb come from matching backup jobs - not for version 2007 */
			if (!has2007 && !(vssMode) && !(stmBackupJob.equals(edbBackupJob)))
			{
				// Reported only when the jobs differ and the modification times are more than two
				// hours apart; e.g. 3,600,000 ms apart is tolerated, 7,200,001 ms is not. A "."
				// job is replaced by "none" in the stored fields as well as in the message.
				if (Math.abs(stmTime - edbTime) > maxTimeDiff)
				{
					if (".".equals(stmBackupJob)) { stmBackupJob = "none"; }
					if (".".equals(edbBackupJob)) { edbBackupJob = "none"; }

					// Generate event; add to extra items
					Object msgArgs[] = { stmBackupJob, edbBackupJob, getBackupJob() };
					TemplateEvent event = new TemplateEvent("STM_EBD_MISMATCH_TPLATE", msgArgs);
					if (!(getExtraItems().contains(event)))
					{
						getExtraItems().add(event);
					}
				}
			}
		}

		if (vssMode)
		{
			if (!hasChk)
			{
				setModified(true);
				// Generate event; add to extra items
				Object msgArgs[] = { getBackupJob() };
				TemplateEvent event = new TemplateEvent("NO_CHK_TPLATE", msgArgs);
				if (!(getExtraItems().contains(event)))
				{
					getExtraItems().add(event);
				}
			}
		}

		/* check for '*.edb' */
		if (!hasEdb)
		{
			setModified(true);
			// Generate event; add to extra items
			Object msgArgs[] = { getBackupJob() };
			TemplateEvent event = new TemplateEvent("NO_EDB_TPLATE", msgArgs);
			if (!(getExtraItems().contains(event)))
			{
				getExtraItems().add(event);
			}
		}
	}

	/**
	 * Returns -1 for non-.log names or names not starting with a letter; otherwise drops the first
	 * character and the .log suffix and parses the rest as hex, e.g. E0000001A.log gives 26.
	 * Non-hex characters, or nothing between the letter and the suffix as in E.log, throw
	 * NumberFormatException.
	 */
	private long parseLogSeq(String aFileName)
	{
		if (!aFileName.toLowerCase().endsWith(".log")) { return -1; }

		String fileName = aFileName;

		long result = -1;

		if (Character.isLetter(aFileName.charAt(0)) && aFileName.length() > ".log".length())
		{
			result = Long.parseLong(aFileName.substring(1, aFileName.length() - ".log".length()), 16);
		}

		return result;
	}

	/**
	 * Counts parents: true when FileOps.getParent is non-null twice and null on the third call.
	 */
	private boolean isTwoLevelsDeep(String aPath)
	{
		String parent = FileOps.getParent(aPath);
		if (parent == null) { return false; }

		parent = FileOps.getParent(parent);
		if (parent == null) { return false; }

		parent = FileOps.getParent(parent);

		return (parent == null); // true if null
	}

	/**
	 * Same count as isTwoLevelsDeep with one more level: non-null three times, null on the fourth
	 * call.
	 */
	private boolean isThreeLevelsDeep(String aPath)
	{
		String parent = FileOps.getParent(aPath);
		if (parent == null) { return false; }

		parent = FileOps.getParent(parent);
		if (parent == null) { return false; }

		parent = FileOps.getParent(parent);
		if (parent == null) { return false; }

		parent = FileOps.getParent(parent);

		return (parent == null); // true if null
	}

	/**
	 * Names the sequence check ignores: null or empty, ending in tmp.log or .edb, or seven
	 * characters starting with uppercase E and ending in .log, such as E01.log. The empty check
	 * must come first so substring(0, 1) cannot fail.
	 */
	private boolean isSkippable(String aName)
	{
		if (aName == null) { return true; }

		if ("".equals(aName)) { return true; }

		if (aName.toLowerCase().endsWith("tmp.log")) { return true; }

		if (aName.toLowerCase().endsWith(".edb")) { return true; }

		if ("E".equals(aName.substring(0, 1)) && 7 == aName.length() && aName.toLowerCase().endsWith(".log")) { return true; }

		return false;
	}
}
