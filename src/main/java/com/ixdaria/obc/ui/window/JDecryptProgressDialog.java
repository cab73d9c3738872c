package com.ixdaria.obc.ui.window;

import com.ixdaria.encryptedio.BackupEntry;
import com.ixdaria.encryptedio.BackupFileBdb;
import com.ixdaria.encryptedio.BackupSet2;
import com.ixdaria.encryptedio.DecryptEntryTask;
import com.ixdaria.encryptedio.DecryptOptions;
import com.ixdaria.encryptedio.DownloadCommand;
import com.ixdaria.encryptedio.EventDispatcher;
import com.ixdaria.encryptedio.FileRestoreTask2;
import com.ixdaria.encryptedio.RestoreOptions;
import com.ixdaria.encryptedio.SetTreeDownloadCommand;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.ConfirmDialog;
import com.ixdaria.obc.ui.EncryptKeyDialog;
import com.ixdaria.obc.ui.Messages;

import java.awt.Dialog;
import java.io.File;

/**
 * Decrypts the files chosen from a local copy to the alternate folder or, when that is "", to
 * where they were backed up from, listing what the decrypt reports until it stops. The decrypt is
 * a restore job whose entries come from the index of the local copy and whose files a Decryptor
 * reads from the copy with the key of the set (a file it does not open asks for its key); nothing
 * goes to the backup server.
 */
public class JDecryptProgressDialog extends JRestoreProgressDialog
{
	protected JDecryptProgressDialog(Dialog owner)
	{
		super(owner, Messages.bundle.getMessage("DECRYPT"));
	}

	/**
	 * Starts the decrypt and shows its progress; returns when the dialog is closed. As with a
	 * restore, the set's selection says what is decrypted, not the filter.
	 */
	public static void startDecrypt(Dialog owner, BackupSet2 backupSet, String destPath, DecryptOptions decryptFilter,
		RestoreOptions restoreOptions)
	{
		JDecryptProgressDialog dialog = new JDecryptProgressDialog(owner);
		dialog.restoreJob = new DecryptJob(AppContext.getBackupContext(), backupSet, destPath == null ? "" : destPath, restoreOptions,
			dialog.dispatcher, new JEncryptingKeyRequestDialog(dialog), new JAdvancedConfirmDialog(dialog));
		dialog.runJob(dialog.restoreJob, "Decrypt");
	}

	/**
	 * The restore job of a local copy, reporting with the decrypt messages.
	 */
	public static class DecryptJob extends StoppableRestoreJob
	{
		public DecryptJob(BackupContext context, BackupSet2 backupSet, String restoreRoot, RestoreOptions options, EventDispatcher dispatcher,
			EncryptKeyDialog keyDialog)
		{
			this(context, backupSet, restoreRoot, options, dispatcher, keyDialog, null);
		}

		/**
		 * A changed file already at its target asks confirmDialog whether to overwrite it; without
		 * one the decrypt stops there.
		 */
		public DecryptJob(BackupContext context, BackupSet2 backupSet, String restoreRoot, RestoreOptions options, EventDispatcher dispatcher,
			EncryptKeyDialog keyDialog, ConfirmDialog confirmDialog)
		{
			super(context, backupSet, "", restoreRoot, options, dispatcher, keyDialog, confirmDialog);
			// tried first; a file it does not open asks for its key
			if (backupSet.getEncryptKey() != null)
			{
				restoreContext.listeners.add(backupSet.getEncryptKey());
			}
			restoreContext.stopSuccessKey = "DECRYPT_STOP_SUCCESS";
			restoreContext.stopWarningKey = "DECRYPT_STOP_SUCCESS_WITH_WARNING";
			restoreContext.stopErrorKey = "DECRYPT_STOP_SUCCESS_WITH_ERROR";
			restoreContext.stopByUserKey = "DECRYPT_STOP_BY_USER";
			// a Decryptor sets it too, but only once made, after its file is reported
			restoreContext.bsRestoreFileKey = "DECRYPT_FILE";
		}

		/**
		 * What a file already at its target gets without asking: 2 overwrites every one, 4 skips
		 * every one (the Decrypt tool's -all and -none); -1 asks.
		 */
		public void setOverwriteMode(int overwriteMode)
		{
			restoreContext.overwriteMode = overwriteMode;
		}

		protected FileRestoreTask2 createRestoreTask(BackupEntry entry, File target, String jobName, BackupFileBdb preIndex,
			BackupFileBdb postIndex)
		{
			return new DecryptEntryTask(restoreContext, entry, target, jobName, preIndex, postIndex);
		}

		protected DownloadCommand createDownloadCommand()
		{
			return new SetTreeDownloadCommand(restoreContext, "DecryptSetTree");
		}
	}
}
