/*
 * Pairs an enabled flag with a string value, defaulting to false and an empty string, with a
 * copying clone and field-by-field equality.
 */
package com.ixdaria.obc;

public class
FlaggedValue
{
    private boolean enabled = false;
    private String value = "";

    public FlaggedValue(){}

    public
    FlaggedValue( boolean enabled, String value)
    {
        this.enabled = enabled;
        this.value = value;
    }

    public final boolean
    isEnabled()
    {
        return enabled;
    }

    public final void
    setEnabled( boolean enabled)
    {
        this.enabled = enabled;
    }

    public final String
    getValue()
    {
        return value;
    }

    public final void
    setValue( String value)
    {
        this.value = value;
    }

    public final Object
    clone()
    {
        return new FlaggedValue( enabled, value);
    }

    public final boolean
    equals( Object obj)
    {
        if ( obj == null || !( obj instanceof FlaggedValue)) return false;

        FlaggedValue that = (FlaggedValue)obj;
        // Flags compare directly and values by String.equals, so a subclass instance with the same
        // fields also counts as equal.
        return this.enabled == that.isEnabled() &&
               this.value.equals( that.getValue());
    }
}
