/*
 * A path panel that opens a BackupTypeDialog owned by its enclosing Dialog or Frame and stores the
 * dialog's non-null result as the path.
 */
package com.ixdaria.obc;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;

public class DialogLauncherPanel extends PathPanel
{

    public DialogLauncherPanel(DecryptSetOptions config)
    {
        super(config);
    }

    public final DecryptSetOptions getTarget()
    {
        // Returns null when config is not a DecryptSetOptions.
        return !(this.config instanceof DecryptSetOptions) ? null : (DecryptSetOptions) this.config;
    }

    protected final void showDialog(String title, String div)
    {
        Container container = this.getTopLevelAncestor();

        Dialog parent = null;
        Frame frame = null;

        AbstractDialog2 dialog = null;

        if (container instanceof Dialog)
        {
            parent = (Dialog) container;
            dialog = new BackupTypeDialog(parent, getTarget(), title, div);
        }
        else if (container instanceof Frame)
        {
            frame = (Frame) container;
            dialog = new BackupTypeDialog(frame, getTarget(), title, div);
        }
        else
        {
            // Outside a Dialog or Frame window, for example before the panel is added to one, no
            // dialog is opened.
            return;
        }

        dialog.setVisible(true);
        String result = dialog.getResult();
        // A null result leaves the current path unchanged.
        if (result != null)
        {
            this.setPath(result);
        }
    }

}
