/*
 * An Identifiable2 entry with the fixed display name ".idx" and code 0; the SftIndexFile owner is
 * stored but not read here.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.SftIndexFile;

class IndexFileType implements Identifiable2
{
    private final SftIndexFile owner;

    IndexFileType(SftIndexFile owner)
    {
        this.owner = owner;
    }

    public final String getDisplayName()
    {
        return ".idx";
    }

    public final int getCode()
    {
        return 0;
    }
}
