package com.ixdaria.encryptedio;

/**
 * Adds nothing to BackupFileIterator; it iterates with the base behaviour.
 */
public class ExchangeStoreChecker extends BackupFileIterator
{
	public ExchangeStoreChecker(FileBSetValidator aValidationSet)
	{
		super(aValidationSet);
	}
}
