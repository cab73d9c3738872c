/*
 * An ImageIcon built from a URL that also holds a running-state icon and a suspended-state icon,
 * set once by the constructor and returned as given, possibly null, by the getters.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class RunningSuspendedIcon extends ImageIcon
{
    protected Icon runningIcon = null;
    protected Icon suspendedIcon = null;

    public RunningSuspendedIcon(URL anURL, Icon runningIcon, Icon suspendedIcon)
    {
        super(anURL);

        this.runningIcon = runningIcon;
        this.suspendedIcon = suspendedIcon;
    }

    public Icon getRunningIcon()
    {
        return this.runningIcon;
    }

    public Icon getSuspendedIcon()
    {
        return suspendedIcon;
    }
}
