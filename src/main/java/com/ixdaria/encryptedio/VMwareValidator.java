package com.ixdaria.encryptedio;

/**
 * Adds nothing to BackupFileIterator; it iterates with the base behaviour.
 */
public class VMwareValidator extends BackupFileIterator
{
	public VMwareValidator(FileBSetValidator aValidationSet)
	{
		super(aValidationSet);
	}
}
