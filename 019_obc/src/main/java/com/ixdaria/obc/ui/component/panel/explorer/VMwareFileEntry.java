package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.obc.BackupTask;

public class VMwareFileEntry extends BackupTask
{
    /**
     * loadItems builds these as (name relative to the source, full filter path).
     */
    public VMwareFileEntry(String s, String s1)
    {
        super(s, "", s, "", s1, false);
    }
}
