/*
 * File chooser for the CDP settings panel that will not approve a selected path that does not
 * exist; it shows a localized message instead and stays open.
 */
package com.ixdaria.obc;

import java.io.File;

import javax.swing.JFileChooser;

class ExistingFileChooser extends JFileChooser
{
    private final CdpSettingsPanel owner;

    ExistingFileChooser(CdpSettingsPanel cdpSettingsPanel, String paramString)
    {
        super(paramString);
        owner = cdpSettingsPanel;
    }

    public final void approveSelection()
    {
        File file = getSelectedFile();
        // A null selection goes on to the normal approval.
        if ((file != null) && !file.exists())
        {
            String str = UIRes.res.getMessage("PATH_V0_DOES_NOT_EXIST", file.getAbsolutePath());
            ActionHandler4.showInfoDialog(this, str);
        }
        else
        {
            super.approveSelection();
        }
    }
}
