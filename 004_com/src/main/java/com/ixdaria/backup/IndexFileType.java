package com.ixdaria.backup;

class IndexFileType implements Identifiable2
{
    private final FileTable owner;

    IndexFileType(FileTable owner)
    {
        this.owner = owner;
    }

    /**
     * Fixed type: display name ".idx" with code 0.
     */
    public final String getDisplayName()
    {
        return ".idx";
    }

    public final int getCode()
    {
        return 0;
    }
}
