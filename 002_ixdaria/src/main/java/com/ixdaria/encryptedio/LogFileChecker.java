/*
 * Adds nothing to BackupFileIterator beyond passing the validation set to it.
 */
package com.ixdaria.encryptedio;

public class LogFileChecker extends BackupFileIterator
{
	public LogFileChecker(FileBSetValidator aValidationSet)
	{
		super(aValidationSet);
	}
}
