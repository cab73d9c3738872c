/*
 * Adds no checks or overrides of its own, so all its behaviour comes from BaseBSetValidator.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.encryptedio.FileBSetValidator;

public class GenericBSetValidator extends BaseBSetValidator
{
    public GenericBSetValidator(FileBSetValidator source)
    {
        super(source);
    }
}
