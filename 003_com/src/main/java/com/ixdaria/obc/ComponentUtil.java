/*
 * Reports whether a component's orientation lays content out left to right.
 */
package com.ixdaria.obc;

import java.awt.Component;

public class ComponentUtil
{
    static final boolean isComponentLeftToRight(Component comp)
    {
        return comp.getComponentOrientation().isLeftToRight();
    }
}
