/*
 * Access to a current and a previous value, together with a count and an enabled state.
 */
package com.ixdaria.backup;

public interface ValueHolder
{

    public abstract void setValue(Object value);

    public abstract Object getValue();

    public abstract Object getOldValue();

    public abstract int getCount();

    public abstract boolean isEnabled();
}
