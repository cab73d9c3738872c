/*
 * Hands each backup set it receives straight to BackgroundConfig.handleBackupSet.
 */
package com.ixdaria.backup;

class ItemActionHandler extends AbstractEventAdapter
{
    public final void onEvent(BackupSet item)
    {
        BackgroundConfig.handleBackupSet(item);
    }
}
