/*
 * ImageIcon whose base image is loaded from a URL. It also holds two further icons, for
 * not-responding and disconnected, which are stored as given at construction and returned by its
 * getters.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class HostStatusIcon extends ImageIcon
{
    protected Icon disconnectedIcon = null;
    protected Icon notRespondingIcon = null;

    public HostStatusIcon(URL url, Icon notRespondingIcon, Icon disconnectedIcon)
    {
        super(url);
        this.notRespondingIcon = notRespondingIcon;
        this.disconnectedIcon = disconnectedIcon;
    }

    public Icon getDisconnectedIcon()
    {
        return disconnectedIcon;
    }

    public Icon getNotRespondingIcon()
    {
        return notRespondingIcon;
    }
}
