/*
 * Handle state: the listed path and an iterator over the filled store.
 */
package com.ixdaria.backup;

import java.util.Iterator;

public class FolderListing extends SourceHandle
{
    String path = null;
    Iterator iterator = null;
}
