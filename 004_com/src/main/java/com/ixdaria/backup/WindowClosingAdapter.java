/*
 * Window listener that calls the dialog's onClose when the user asks to close the window.
 */
package com.ixdaria.backup;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowClosingAdapter extends WindowAdapter
{
    private final BaseDialog2 window;


    WindowClosingAdapter(BaseDialog2 window)
    {
        this.window = window;
    }

    public final void windowClosing(WindowEvent e)
    {
        window.onClose();
    }
}  // end of class WindowClosingAdapter
