package com.ixdaria.backup;

/**
 * One link pair. The fields are package-visible so DirLinkMap reads them directly.
 */
public class DirLinkEntry
{
    // Link Source
    String linkSource;

    // Link Target
    String linkTarget;

    // DirLinkMap
    private final DirLinkMap dirLinkMap;

    /**
     * Constructor
     * @param linkSource String
     * @param linkTarget String
     */
    DirLinkEntry(DirLinkMap dirLinkMap, String linkSource, String linkTarget)
    {
        this.dirLinkMap = dirLinkMap;
        this.linkSource = linkSource;
        this.linkTarget = linkTarget;
    }
}
