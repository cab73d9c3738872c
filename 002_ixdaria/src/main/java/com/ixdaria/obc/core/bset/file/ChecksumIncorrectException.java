/*
 * A FileOperationExpt subclass whose constructors pass a message and optional cause up; the
 * no-argument form supplies a fixed default message.
 */
package com.ixdaria.obc.core.bset.file;

public class ChecksumIncorrectException extends FileOperationExpt
{
    public ChecksumIncorrectException()
    {
        this("ChecksumIncorrectExpt");
    }
    public ChecksumIncorrectException(String msg)
    {
        super(msg);
    }
    public ChecksumIncorrectException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
