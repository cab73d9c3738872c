/*
 * Icon-and-text panel that, on any mouse event it handles, calls MainWindow.handleButtonClick for
 * its owning window without reading the event.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class IconButton3 extends AbstractIconTextPanel
{
    private final MainWindow owner;

    IconButton3(MainWindow mainwindow, String s, Icon icon)
    {
        super(s, icon);
        owner = mainwindow;
    }

    public final void handleMouse(MouseEvent mouseevent)
    {
        MainWindow.handleButtonClick(owner);
    }
}
