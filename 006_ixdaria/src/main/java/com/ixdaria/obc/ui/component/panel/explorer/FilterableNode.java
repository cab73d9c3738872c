/*
 * A file node that asks the backup set config whether its path is writable or hidden, keyed by the
 * file's name.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.BackupFile;
import com.ixdaria.backup.BackupSetConfig;

public class FilterableNode extends FileNode
{
    public FilterableNode(BackupFile file, BackupSetConfig config, String label)
    {
        super(file, config, label);
    }

    /**
     * Returns false when either the config or the file is missing, so such nodes are never
     * writable.
     */
    protected boolean isWritable()
    {
        BackupFile file = getFile();
        if (config == null || file == null) return false;
        return config.isWritablePath(file.getName());
    }

    /**
     * Returns false for a missing config or file, so such nodes stay visible.
     */
    protected boolean isHidden()
    {
        BackupFile file = getFile();
        if (config == null || file == null) return false;
        return config.isHiddenPath(file.getName());
    }
}
