/*
 * Default setting used when building nodes: it accepts every DN.
 */
package com.ixdaria.afc.microsoft;

class MAPIExMessageBackupManager$BackupSetting$1 extends MAPIExMessageBackupManager$BackupSetting {
    @Override
    public boolean isRelated(String dn)
    {
        return true;
    }
}
