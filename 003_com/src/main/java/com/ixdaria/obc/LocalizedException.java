/*
 * Exception whose no-argument form uses the localized cannot-connect message text.
 */
package com.ixdaria.obc;

public class LocalizedException extends BackupException2
{
    public LocalizedException()
    {
        this(BackupException2.messages().getMessage(ErrorMessages.EXPT_CANNOT_CONNECT_KEY));
    }

    public LocalizedException(String verbose)
    {
        super(verbose);
    }
}
