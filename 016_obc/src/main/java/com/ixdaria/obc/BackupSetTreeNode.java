/*
 * A backup-set tree node that keeps its owning panel and always reports itself as not editable,
 * passing every other argument to BackupTreeNode.
 */
package com.ixdaria.obc;

import javax.swing.Icon;

class BackupSetTreeNode extends BackupTreeNode
{
    private final ExchangeBackupTreePanel owner;

    BackupSetTreeNode(ExchangeBackupTreePanel owner, Object editor, BackupSetInfo backupsetinfo, Icon icon, String s, boolean flag, boolean flag1, boolean flag2)
    {
        super(owner, editor, backupsetinfo, icon, s, flag, flag1, flag2);
        this.owner = owner;
    }

    public final boolean isEditable()
    {
        return false;
    }
}
