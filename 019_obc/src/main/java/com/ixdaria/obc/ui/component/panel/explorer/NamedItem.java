/*
 * A HypervisorBase that carries only a name, set at construction and returned by getName.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.obc.HypervisorBase;

public class NamedItem extends HypervisorBase
{
    String name;

    public NamedItem(String itemName)
    {
        name = itemName;
    }

    public String getName()
    {
        return name;
    }
}
