package com.ixdaria.obc;

/**
 * Walks the chain of KeyedLinkMap objects starting at the head,
 * calling getLinked() on each until it returns null.
 */
public class ChainWorker
    implements Runnable
{
    private KeyedLinkMap head;

    /**
     * Sets the first map of the chain to walk.
     */ 
    public final void setHead(KeyedLinkMap head)
    {
        this.head = head;
    }

    public final void run()
    {
        // The loop body is empty: getLinked does the work and picks the next map. A cyclic chain
        // never ends.
        for (KeyedLinkMap link = head; link != null; link = link.getLinked(link.getRootKey()))
        {
        }
    }
}
