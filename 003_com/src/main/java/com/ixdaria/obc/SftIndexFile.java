/*
 * Tree-backed table of FileTableEntry records. It is stored in the given directory, in a file
 * named after the given name plus a suffix, ".sft" unless another is passed. A single primary
 * index serves key lookups and key-filtered iteration, and getIndexes exposes that index to the
 * base tree. The entry count is cached in count, where -1 means not yet known.
 */
package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

public class SftIndexFile extends DataTree {

    private int count = -1;
    private Index primaryIndex = new IndexFileType(this);
    /**
     * getIndexes returns this array itself, so a caller that changes it changes the table's index
     * list.
     */
    private Index indexes[] = {
            primaryIndex
    };

    public SftIndexFile(File file, String name, FileTableEntry entry, int mode) throws BackupException {
        this(file, name, entry, mode, ".sft");
    }

    public SftIndexFile(File file, String name, FileTableEntry entry, int mode, String suffix) throws BackupException {
        super(new File(file, (new StringBuffer()).append(name).append(suffix).toString()), entry, mode);
    }

    /**
     * Walks the whole tree on the first call and caches the result. putEntry and removeEntry
     * reset the cache.
     */
    public final int countEntries() {
        if (count == -1) {
            int i = 0;
            for (Iterator iterator = entryIterator(); iterator.hasNext(); i++) {
                iterator.next();
            }
            count = i;
        }
        return count;
    }

    /**
     * Checks only for a first entry instead of counting, so it never fills the count cache.
     */
    public final boolean isEmpty() {
        return !entryIterator().hasNext();
    }

    public final Collection findByKey(String key) throws IOException {
        return find(primaryIndex, key);
    }

    /**
     * The name is set before the insert so that the primary index files the entry under name.
     */
    public final void putEntry(String name, FileTableEntry entry) throws IOException {
        entry.setName(name);
        count = -1;
        insert(entry);
    }

    public final void removeEntry(FileTableEntry entry) throws IOException {
        count = -1;
        delete(entry);
    }

    public final Iterator entryIterator() {
        return new TreeIterator(this);
    }

    public final Iterator keyIterator(String key) {
        return new KeyEntryIterator(this, primaryIndex, key);
    }

    public final Index[] getIndexes() {
        return indexes;
    }
}
