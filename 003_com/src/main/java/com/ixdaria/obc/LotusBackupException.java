/*
 * Exception for Lotus backups that passes its message and cause to LotusExpt.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.lotus.LotusExpt;

public class LotusBackupException extends LotusExpt
{

	public LotusBackupException(String a_errMsg, Throwable a_thr)
	{
		super(a_errMsg, a_thr);
	}

}
