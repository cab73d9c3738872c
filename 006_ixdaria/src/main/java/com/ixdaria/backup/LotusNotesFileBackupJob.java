/*
 * Lotus Notes request generator built on FileRequestGenerator. It keeps the backup set, path,
 * filter and options it is given, and it creates a LotusNotesJobEventListener bound to itself,
 * which reaches the stored filter through getBackupFilter. getBlockSize uses LotusNotesBackup2's
 * extension list to give database files a fixed block size. Five getters load classes by name on
 * their first call and cache them in static fields.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupEventListener;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.FileRequestGenerator;

public class LotusNotesFileBackupJob extends FileRequestGenerator
{
	private BackupEventListener eventListener2 = new LotusNotesJobEventListener(this);

	private BackupSet backupSetSettings2;

	private String notesUserId;

	private String notesPassword;

	private String backupSetId2;

	private String backupPath;

	private long timestamp;

	private BackupOptions fileFilter;

	private BackupOptions2 backupOptions;

	private BackupSetChangeFile fileBackup;

	private BackupSetEvent backupSetEvent3;

	/**
	 * These five static fields start as null. Each is filled on the first call to its getter and
	 * then shared by every instance of this class.
	 */
	static Class cachedMQClass = null;

	static Class cachedNmClass = null;

	static Class cachedLsClass = null;

	static Class cachedLeClass = null;

	static Class cachedMcClass = null;

	public LotusNotesFileBackupJob(BackupSetEvent backupSetEvent, BackupSet backupSet, String backupPath, BackupOptions fileFilter, BackupOptions2 backupOptions, AppContext appCtx, String name)
	{
		super(backupSetEvent, backupSet, backupPath, fileFilter, backupOptions, appCtx, name);
		backupSetSettings2 = backupSet;
		fileBackup = fileBackup;
		timestamp = backupSet.getChunkSize();
		backupSetEvent3 = backupSetEvent;
		this.fileFilter = fileFilter;
		notesUserId = appCtx.getCredentials().getUserId();
		notesPassword = appCtx.getCredentials().getPassword();
		backupSetId2 = backupSet.getSessionId();
		this.backupPath = backupPath;
		this.backupOptions = backupOptions;
	}

	/**
	 * On the first call this loads the named class through loadClass; later calls return the
	 * cached Class. If the class is missing, the call throws NoClassDefFoundError.
	 */
	public Class getMQClass()
	{
		if (cachedMQClass == null)
		{
			cachedMQClass = loadClass("com.ixdaria.obc.mQ");
		}

		return cachedMQClass;
	}

	public Class getNmClass()
	{
		if (cachedNmClass == null)
		{
			cachedNmClass = loadClass("com.ixdaria.obc.nm");
		}

		return cachedNmClass;
	}

	public Class getLsClass()
	{
		if (cachedLsClass == null)
		{
			cachedLsClass = loadClass("com.ixdaria.obc.ls");
		}

		return cachedLsClass;
	}

	public Class getLeClass()
	{
		if (cachedLeClass == null)
		{
			cachedLeClass = loadClass("com.ixdaria.obc.le");
		}

		return cachedLeClass;
	}

	public Class getMcClass()
	{
		if (cachedMcClass == null)
		{
			cachedMcClass = loadClass("com.ixdaria.obc.mC");
		}

		return cachedMcClass;
	}

	/**
	 * The extension from getFileExtension is lowercased by isDatabaseExtension before it is
	 * matched against "box", "nsf" and "ntf". So an extension of "NSF" returns 512. An extension
	 * of "ini" returns -1.
	 */
	protected int getBlockSize(String file)
	{
		// if this is database file, block size is 512
		String ext = getFileExtension(file);
		if (LotusNotesBackup2.isDatabaseExtension(ext))
		{
			return 512;
		}

		return -1;
	}

	/**
	 * This static, package-level accessor lets LotusNotesJobEventListener reach the private
	 * fileFilter without a public getter.
	 */
	static BackupOptions getBackupFilter(LotusNotesFileBackupJob job)
	{
		return job.fileFilter;
	}

	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// The checked ClassNotFoundException is wrapped in an unchecked NoClassDefFoundError,
			// with the original kept as its cause. This is why the class getters need no throws
			// clause.
			throw ((NoClassDefFoundError) (new NoClassDefFoundError()).initCause(e));
		}
	}
}
