package com.ixdaria.backup;

/**
 * The common type of the block database's classes (block file, table, keys and values of the
 * local index). Its implementers read no constant from it.
 */
public interface BdbConstants
{
}
