package com.ixdaria.vmbackup;

/**
 * Adds no checks of its own; all behaviour comes from BaseBSetValidator.
 */
public class GenericBSetValidator extends BaseBSetValidator
{
    public GenericBSetValidator(BackupFileSource source)
    {
        super(source);
    }
}
