package com.ixdaria.obc;

/**
 * Provide iterator for LockMap.
 *
 * @see java.util.Iterator
 */
class CircularListIterator implements java.util.Iterator
{
    /* Field of LockMap. Map to be iterated */
    private final LockMap list;
    /* Field of MapNode. Current node where the iterator is pointing at */
    private MapNode last;
    /* Field of MapNode. The node to be pointed after the current node */
    private MapNode next;
    /* Field of boolean. Iterating direction */
    private boolean ascending;

    /**
     * Creates a new CircularListIterator with the given list and direction.
     *
     * @param list the list to be iterated
     * @param fAsc the direction of the iterating where (true=ascending, false=descending)
     */
    public CircularListIterator(LockMap list, boolean fAsc)
    {
        this.list = list;
        this.ascending = fAsc;
        // The header is a sentinel. Iteration starts at its neighbour in the chosen direction and
        // ends on returning to it.
        this.next = (fAsc ? list.header.next : list.header.prev);
    }

    /**
     * Checks whether the list has any more element of not.
     *
     * @return true if there are more elements in the list
     */
    public final boolean hasNext()
    {
        if ((next != list.header) && (next != null))
        {
            return true;
        }
        else if (last != null)
        {
            // next() clears next, so this recomputes it from the last returned node. That lets
            // remove() advance before unlinking.
            next = (ascending ? last.next : last.prev);

            // return right away if we struck the header
            if ((next != list.header) && (next != null))
            {
                return true;
            }
        }

        // else, no more elenents...
        return false;
    }

    /**
     * Returns the next element object.
     *
     * @return next element of the list
     */
    public final Object next()
    {
        if (hasNext())
        {
            last = next; // set the next to be current last reference
            next = null; // empty next
            return last;
        }
        // Returns null when exhausted, instead of throwing NoSuchElementException.
        return null;
    }

    /**
     * Removes the current elment form the list and set the pointer to the next element.
     */
    public final void remove()
    {
        if (last != null)
        {
            // The following node is found while last is still linked, so iteration continues past
            // the removed node.
            hasNext(); // make ready next pointer
            LockMap.removeNodeOf(list, last);
        }
    }
}
