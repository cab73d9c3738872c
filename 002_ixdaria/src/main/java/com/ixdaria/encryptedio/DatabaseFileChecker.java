/*
 * Adds nothing to BackupFileIterator beyond passing the validation set to it.
 */
package com.ixdaria.encryptedio;

public class DatabaseFileChecker extends BackupFileIterator
{
	public DatabaseFileChecker(FileBSetValidator aValidationSet)
	{
		super(aValidationSet);
	}
}
