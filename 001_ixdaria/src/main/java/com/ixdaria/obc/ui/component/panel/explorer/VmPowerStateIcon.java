/*
 * ImageIcon whose base image is loaded from a URL. It also holds running and suspended icons,
 * which are stored as given at construction and returned by its getters.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class VmPowerStateIcon extends ImageIcon
{
    protected Icon runningIcon = null;
    protected Icon suspendedIcon = null;

    public VmPowerStateIcon(URL url, Icon runningIcon, Icon suspendedIcon)
    {
        super(url);
        this.runningIcon = runningIcon;
        this.suspendedIcon = suspendedIcon;
    }

    public Icon getRunningIcon()
    {
        return runningIcon;
    }

    public Icon getSuspendedIcon()
    {
        return suspendedIcon;
    }
}
