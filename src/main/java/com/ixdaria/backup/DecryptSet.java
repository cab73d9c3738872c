package com.ixdaria.backup;

import com.ixdaria.encryptedio.BackupSetEntry2;
import com.ixdaria.obc.core.BackupContext;

/**
 * The files chosen from a local copy of a backup set to be decrypted; restore trees tell it from
 * a restore from the server by its type.
 */
public class DecryptSet extends RestoreSet
{
	public DecryptSet(BackupContext context, BackupSetEntry2 jobInfo)
	{
		super(context, jobInfo);
	}
}
