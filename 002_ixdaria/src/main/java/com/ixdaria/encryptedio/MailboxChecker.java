/*
 * Adds nothing to BackupFileIterator beyond passing the validation set to it.
 */
package com.ixdaria.encryptedio;

public class MailboxChecker extends BackupFileIterator
{
	public MailboxChecker(FileBSetValidator aValidationSet)
	{
		super(aValidationSet);
	}
}
