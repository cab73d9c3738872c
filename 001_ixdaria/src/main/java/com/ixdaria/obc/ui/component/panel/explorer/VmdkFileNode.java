package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.VmdkFile;

/**
 * VMDK file entry created from a name and a full path.
 */
public class VmdkFileNode extends VmdkFile
{
    private final JVMwareTreeExplorer explorer;

    public VmdkFileNode(JVMwareTreeExplorer explorer, String name, String fullPath)
    {
        // Only the name and full path are set. The three middle fields are empty strings.
        super(name, "", "", "", fullPath);
        this.explorer=explorer;
    }
}
