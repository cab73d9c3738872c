/*
 * File chooser for a CdpSettingsPanel that will not approve a selected path that does not exist.
 */
package com.ixdaria.obc;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.io.File;

import javax.swing.JFileChooser;

class PathChooser extends JFileChooser
{
    private final CdpSettingsPanel owner;

    PathChooser(CdpSettingsPanel owner)
    {
        this.owner = owner;
    }


    public final void approveSelection()
    {
        File file = getSelectedFile();
        // A missing path shows an error in a MessageDialog on the panel's top-level dialog or
        // frame, and the chooser stays open; if the parent is neither, no message appears but
        // approval is still refused; a null selection is approved.
        if (file != null && !file.exists())
        {
            Container parent = owner.getTopLevelAncestor();
            if (parent instanceof Dialog)
            {
                MessageDialog md = new MessageDialog((Dialog) parent, UIRes.res.getMessage("PATH_V0_DOES_NOT_EXIST", file.getAbsolutePath()), 0);
                md.setVisible(true);
            }
            else if (parent instanceof Frame)
            {
                MessageDialog md = new MessageDialog((Frame) parent, UIRes.res.getMessage("PATH_V0_DOES_NOT_EXIST", file.getAbsolutePath()), 0);
                md.setVisible(true);
            }
            return;
        }
        super.approveSelection();
    }

}
