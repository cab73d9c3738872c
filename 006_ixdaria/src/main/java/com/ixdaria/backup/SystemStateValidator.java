/*
 * Adds only a constructor and inherits all iteration and validation from BackupFileIterator.
 */
package com.ixdaria.backup;

public class SystemStateValidator extends BackupFileIterator
{
    public SystemStateValidator(BackupFileSetValidator inBackupFileSet)
    {
        super(inBackupFileSet);
    }
}
