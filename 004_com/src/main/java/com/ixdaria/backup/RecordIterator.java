/*
 * Walks the nodes of an AbstractLinkedMap's linked list, forward or backward from its sentinel,
 * and stops when the walk returns to the sentinel or meets null. next returns null instead of
 * throwing when nothing is left.
 */
package com.ixdaria.backup;

import java.util.Iterator;

class RecordIterator
  implements Iterator
{
  private LinkedEntry current;
  private boolean forward;
  private LinkedEntry next;

  public RecordIterator(AbstractLinkedMap lm, boolean isForward)
  {
    this.owner = lm;
    this.forward = isForward;

    if (isForward)
      this.next = lm.sentinel.next;
    else {
      this.next = lm.sentinel.prev;
    }
  }

  public final boolean hasNext()
  {
    if ((this.next != this.owner.sentinel) && (this.next != null)) {
      return true;
    }
    if (this.current != null)
    {
      this.next = (this.forward ? this.current.next : this.current.prev);
      return (this.next != this.owner.sentinel) && (this.next != null);
    }

    return false;
  }

  public final Object next()
  {
    if (hasNext())
    {
      this.current = this.next;
      this.next = null;
      return this.current;
    }

    return null;
  }

  public final void remove()
  {
    if (this.current != null)
    {
      // Calls hasNext first so the successor is read from current before current is unlinked.
      hasNext();
      AbstractLinkedMap.removeNodeOf(this.owner, this.current);
    }
  }

  private final AbstractLinkedMap owner;
}
