/*
 * Adds only a constructor, so it iterates and validates exactly as BackupFileIterator does.
 */
package com.ixdaria.backup;

public class ShadowCopyValidator extends BackupFileIterator
{
    public ShadowCopyValidator(BackupFileSetValidator inBackupFileSet)
    {
        super(inBackupFileSet);
    }
}
