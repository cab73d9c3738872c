/*
 * Specialises the request generator for one backup set. The constructor passes every argument to
 * the superclass and keeps the set, its session id, its buffer size as the total size, the index
 * path, and the account name and token from the config store. Each process method builds a
 * throwaway command object only to take its Class, then hands that to the matching superclass
 * routine for new, updated, deleted, moved or permission entries. Other package classes reach the
 * message queue through optionsOf.
 */
package com.ixdaria.backup;

import javax.crypto.NoSuchPaddingException;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class BackupSetTask extends RequestGenerator {
	/**
	 * Created while fields are initialised, before the constructor body runs, and given a
	 * reference to this task.
	 */
	private LogEventListener progressReporter = new ProgressReporter(this);

	/**
	 * Looked up once when the class loads and shared by every instance.
	 */
	private static ObcRes resources2 = ObcConfig.getRes();

	private BackupSet backupSet;
	private String accountName;
	private String accountToken;
	private String backupSetId;
	private String destination;
	private long totalSize;
	private MessageQueue options2;
	private JobConfig config;
	private BackupSetChangeGenerator context;
	private BackupSetEvent event;

	public BackupSetTask(BackupContext backupContext, BackupSetEvent event, BackupSet backupSet,
			String backupIndexPath, MessageQueue options, JobConfig config, ObcConfig store,
			String backupSetName) {
		super(backupContext, event, backupSet, backupIndexPath, options, config, store,backupSetName);

		this.backupSet = backupSet;
		this.context = backupContext;
		// Copied once at construction as a primitive, so later changes to the set's buffer size do
		// not reach this field.
		this.totalSize = backupSet.getBufferSize();
		this.event = event;
		this.options2 = options;
		this.accountName = store.getConfigStore().getAccountName();
		this.accountToken = store.getConfigStore().getAccountToken();
		this.backupSetId = backupSet.getSessionId();
		this.destination = backupIndexPath;
		this.config = config;
	}

	protected final void processNewFiles() throws NoSuchPaddingException, BackupSettingException,
			IOException, IllegalAccessException, InstantiationException, InterruptedException,
			NoSuchMethodException, InvocationTargetException, InvalidKeyException,
			NoSuchAlgorithmException {
		// The empty strings, zero and job context only serve to build an instance. Only its Class
		// reaches processNewEntries, and any declared exception thrown there propagates to the
		// caller.
		processNewEntries(new NewFileTask("", "", "", "", 0, getJobContext()).getClass());
	}

	protected final void processUpdatedFiles() throws IllegalAccessException, InstantiationException,
			InterruptedException, NoSuchMethodException, InvocationTargetException {
		processUpdatedEntries(new UpdatedFileCommand("", "", "", "", 0, getJobContext()).getClass());
	}

	protected final void processDeletedFiles() throws ClassNotFoundException, IllegalAccessException,
			InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException {
		processDeletedEntries(new DeletedFileRequest("", "", "", "", 0, getJobContext()).getClass());
	}

	protected final void processMovedFiles() throws ClassNotFoundException, IllegalAccessException,
			InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException {
		processMovedEntries(new MovedFileLog("", "", "", "", 0, getJobContext()).getClass());
	}

	protected final void processPermissions() throws ClassNotFoundException, IllegalAccessException,
			InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException {
		// Permissions follow the same pattern, but go through onProcessPhase with the VmBackupTask
		// class.
		onProcessPhase(new VmBackupTask("", "", "", "", 0, getJobContext()).getClass());
	}

	static final MessageQueue optionsOf(BackupSetTask obj) {
		return obj.options2;
	}

}
