/*
 * A DetailNode that passes every constructor argument to its superclass, keeps its own reference
 * to the owning MyComputerTree, and overrides canEdit so that no instance can ever be edited.
 */
package com.ixdaria.backup;

import javax.swing.Icon;

/**
 * <p>A tree node that cannot be edited.</p>
 */
class PlainTreeNode extends DetailNode
{
    private final MyComputerTree owner;


    PlainTreeNode(MyComputerTree owner,
                  Object userObject,
                  BackupSet showSettingsOf,
                  Icon icon,
                  String description,
                  boolean allowsChildren,
                  boolean includeSelection,
                  boolean headerItem)
    {
        super(owner, userObject, showSettingsOf, icon, description,
              allowsChildren, includeSelection, headerItem);

        this.owner = owner;
    }


    /**
     * <p>Always returns <code>false</code>.</p>
     */
    public final boolean canEdit()
    {
        return false;
    }
}
