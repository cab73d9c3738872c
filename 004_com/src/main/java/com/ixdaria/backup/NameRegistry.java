/*
 * Collects names as primary or secondary and appends each to a combined list as well, which keeps
 * insertion order across both kinds and keeps duplicates. getAllNames hands back that Vector
 * itself, so callers see later additions.
 */
package com.ixdaria.backup;

import java.util.Collection;
import java.util.Vector;

public class NameRegistry
{
    private Collection primaryNames = new Vector(128);
    private Collection secondaryNames = new Vector(128);
    private Collection allNames = new Vector(128);
    
    private int limit;
    
    public final void setLimit(int lim)
    {
        limit = lim;
    }
    
    public final void addPrimaryName(String name)
    {
        primaryNames.add(name);
        allNames.add(name);
    }
    
    public final void addSecondaryName(String name)
    {
        secondaryNames.add(name);
        allNames.add(name);   
    }
    
    public final Collection getAllNames()
    {
        return allNames; 
    }
}
