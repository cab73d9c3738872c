/*
 * Wraps a String so that equality and hashing follow the wrapped value.
 */
package com.ixdaria.obc;

public class NameKey
{
    private String value;

    public NameKey(String value)
    {
        this.value = value;
    }

    public final String getValue()
    {
        return value;
    }

    public final boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }

        if (!(obj instanceof NameKey))
        {
            return false;
        }

        NameKey object = (NameKey) obj;

        return this.getValue().equals(object.getValue());
    }

    public final int hashCode()
    {
        // A null value hashes to 0.
        return value == null ? 0 : value.hashCode();
    }

    public final String toString()
    {
        // Returns the raw value, which may be null.
        return value;
    }
}
