package com.ixdaria.backup;

/**
 * Common base of the entries of a file tree (see FileEntry3, which declares their members).
 */
public abstract class AbstractFileEntry
{
}
