/*
 * Adds nothing to BackupFileIterator; it only forwards the validation set.
 */
package com.ixdaria.encryptedio;

public class ComponentChecker extends BackupFileIterator
{
	public ComponentChecker(FileBSetValidator aValidationSet)
	{
		super(aValidationSet);
	}
}
