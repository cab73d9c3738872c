/*
 * Walks the table's level slots lazily, starting from a given index. For each flagged level it
 * opens a table range over keys with the given type, level and upper-cased name, spanning every
 * path hash through nameRangeStart and nameRangeEnd. Entries are drawn from one such sub-iterator
 * at a time.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.backup.FileOperationType;
import com.ixdaria.backup.oX;

import java.util.Iterator;

class ChangeRangeIterator
        implements Iterator
    {

        public boolean hasNext()
        {
            if(current != null && current.hasNext())
                return true;
            // The walk stops at the array end or once the index passes the owner's highest deleted
            // level; each unflagged or exhausted slot costs one recursive call, so up to about
            // 2048 frames can stack.
            if(currentIndex == 2048 || currentIndex > BackupFileChangeTable.getMaxDeletedIndex(owner))
            {
                return false;
            } else
            {
                if(slotFlags[currentIndex])
                {
                    c start = c.nameRangeStart(type, currentIndex, fileName);
                    c end = c.nameRangeEnd(type, currentIndex, fileName);
                    current = owner.table.iterate(start, end, true);
                }
                currentIndex++;
                return hasNext();
            }
        }

        public oX nextEntry()
        {
            // Returns null when exhausted instead of throwing NoSuchElementException.
            if(hasNext())
                return (oX)current.next();
            else
                return null;
        }

        public void remove()
        {
            current.remove();
        }

        public Object next()
        {
            return nextEntry();
        }

        private String fileName;
        private FileOperationType type;
        private int currentIndex;
        private int lastIndex;
        private Iterator current;
        private boolean slotFlags[];
        private final BackupFileChangeTable owner;

        public ChangeRangeIterator(BackupFileChangeTable table, String name, FileOperationType t, boolean flags[], int start, int end)
        {
            owner = table;
            current = null;
            fileName = name;
            type = t;
            // The table's own array is kept, not copied, so levels flagged later are still visited
            // if the walk has not yet passed them.
            slotFlags = flags;
            currentIndex = start;
            lastIndex = end;
        }
    }
