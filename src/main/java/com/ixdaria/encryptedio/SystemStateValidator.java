package com.ixdaria.encryptedio;

/**
 * Adds nothing to BackupFileIterator; it iterates with the base behaviour.
 */
public class SystemStateValidator extends BackupFileIterator
{
	public SystemStateValidator(FileBSetValidator aValidationSet)
	{
		super(aValidationSet);
	}
}
