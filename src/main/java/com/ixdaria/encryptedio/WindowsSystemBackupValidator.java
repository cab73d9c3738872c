package com.ixdaria.encryptedio;

/**
 * Adds nothing to BackupFileIterator; it iterates with the base behaviour.
 */
public class WindowsSystemBackupValidator extends BackupFileIterator
{
	public WindowsSystemBackupValidator(FileBSetValidator aValidationSet)
	{
		super(aValidationSet);
	}
}
