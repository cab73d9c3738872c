/*
 * Declares a checked exception with no members of its own.
 */
package com.ixdaria.backup;

public class BackupSetException extends java.lang.Exception
{
}
