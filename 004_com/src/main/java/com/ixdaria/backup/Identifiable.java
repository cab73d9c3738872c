/*
 * Lets an object report whether it is identified, and give its display id and alias.
 */
package com.ixdaria.backup;

public interface Identifiable
{
    boolean isIdentified();
    
    String getDisplayId();
    
    String getAlias();
}
