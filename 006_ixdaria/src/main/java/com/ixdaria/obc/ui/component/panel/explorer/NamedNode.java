/*
 * A BasicHypervisor whose getAddress returns the name given to the constructor.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.BasicHypervisor;

public class NamedNode extends BasicHypervisor
{
    String name2;
    
    public NamedNode(String name)
    {
        name2 = name;
    }
    
    public String getAddress()
    {
        return name2;
    }
}
