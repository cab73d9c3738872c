package com.ixdaria.backup;

import com.ixdaria.encryptedio.BackupSet2;
import com.ixdaria.encryptedio.EventDispatcher;
import com.ixdaria.encryptedio.RestoreOptions;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.ui.ConsoleRestoreListener;
import com.ixdaria.obc.ui.window.JDecryptProgressDialog;

/**
 * Decrypts a "Microsoft Windows Virtualization" set's local copy from the command line as the
 * desktop's decrypt does: into the folder given, or, when that is "", back onto the Hyper-V host
 * through the restore of the virtual machines (ClusterVmRestore), which needs Hyper-V on this
 * computer. A changed file already in the folder is asked about on the console. The set carries
 * the key; the job id and the progress listener are not used: the decrypt names its own run and
 * reports through the dispatcher.
 */
public class HyperVDecryptor extends JDecryptProgressDialog.DecryptJob
{
	public HyperVDecryptor(BackupContext settings, BackupSet2 bset, String bkupJobId, String decryptKey, String restoreToDir,
		EventDispatcher context, ProgressListener listener)
	{
		super(settings, bset, restoreToDir, new RestoreOptions(), context, null, new ConsoleRestoreListener());
	}
}
