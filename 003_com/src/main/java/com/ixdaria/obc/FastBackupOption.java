/*
 * Holds an enabled flag and a tag string for fast backup, with equality over both fields and a
 * copy method.
 */
package com.ixdaria.obc;

public class FastBackupOption
{
    private boolean enabled = false;
    private String tag = "";

    public FastBackupOption()
    {
        this(false, "");
    }

    public FastBackupOption(boolean enabled, String tag)
    {
        this.enabled = enabled;
        this.tag = tag;
    }

    public final boolean isEnabled()
    {
        return enabled;
    }

    public final String getTag()
    {
        return tag;
    }

    /**
     * Returns a fixed label whatever the flag or tag.
     */
    public final String toString()
    {
        return "Fast Backup";
    }

    public final boolean equals(Object o)
    {
        if (o == null || !(o instanceof FastBackupOption))
        {
            return false;
        }

        FastBackupOption option = (FastBackupOption)o;
        // This calls tag.equals, so a null tag throws NullPointerException; otherwise options with
        // the same flag and tag are equal.
        return (enabled == option.isEnabled() && tag.equals(option.getTag()));
    }

    public final Object clone()
    {
        // Copies through the constructor rather than through Object.clone.
        FastBackupOption result = new FastBackupOption(enabled, tag);
        return result;
    }
}
