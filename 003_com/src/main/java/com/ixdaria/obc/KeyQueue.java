/*
 * Queues backup file records in a persistent store as a chain hung off a ROOT_KEY record, whose
 * end key names the next record to hand out and whose start key names the last one. dequeue reads
 * the root, follows its end key to the next record, relinks the root past it, then deletes and
 * returns that record. While the list is not initialized, records go to a static in-memory queue
 * shared by all instances, and dequeue takes them from there.
 */
package com.ixdaria.obc;

import java.util.Iterator;

public class KeyQueue extends CdpFileList
{
    /**
     * Static, so records put here while closed are shared by every KeyQueue.
     */
    private static WorkQueue queue = new LinkedWorkQueue(Integer.MAX_VALUE);

    public KeyQueue() {}


    protected final void addKeyWhenClosed(BackupFileRecord record)
    {
      try
      {
          queue.put(record);
      }

      catch (InterruptedException e)
      {
          // Restores the thread's interrupt status so callers can still see the interruption.
          Thread.currentThread().interrupt();
      }
    }

    protected final void onClosedSync()
    {
        queue.sync();
    }


    /**
     * Holds the same lock as dequeue, so an add and a take never interleave on one instance.
     */
    public synchronized void enqueue(BackupFileRecord record)
    {
        addKey(record);
    }

    public synchronized BackupFileRecord dequeue()
    {
        BackupFileRecord outgoing;

        // if not planned closing, get next key
        if (isInitialized(this))
        {
            if (isDebug())
                System.out.println("dequeue");

            // Example: the 4096th call gives 4096 & 4095 = 0, so the store is flushed on that
            // call.
            int flushThreshold = incrementOperationCount(this) & 4095;

            // Flush every 4096 keys to disk
            if (flushThreshold == 0)
                getStore(this).flush();

            if (isDebug())
                System.out.println("dequeue get Root key");

            // get root key
            Iterator firstIt = getStore(this).find(
                new SimpleKey("ROOT_KEY"));
            if (firstIt.hasNext())
            {
                outgoing = (BackupFileRecord) firstIt.next();
                String nextKey = outgoing.getEndKey();

                // A root whose end key points back to ROOT_KEY means the chain is empty.
                if ("ROOT_KEY".equals(nextKey))
                    return null;

                if (isDebug())
                    System.out.println("dequeue get Next key: " + nextKey);

                //get the next One key
                Iterator secondIt = getStore(this).find(new SimpleKey(nextKey));
                if (secondIt.hasNext())
                {
                    BackupFileRecord incoming = (BackupFileRecord) secondIt
                        .next();

                    if (isDebug())
                        System.out.println("This Key: "
                                           + incoming.getCompositeKey());

                    if (isDebug())
                        System.out.println("Root SetNextKey: "
                                           + incoming.getCompositeKey());

                    // Set the root key to the next one entry
                    outgoing.setEndKey(incoming.getEndKey());

                    // if only one entry left
                    if (outgoing.getStartKey().equals(nextKey))
                    {
                        if (isDebug())
                            System.out.println("This is the last Key");

                        // Resetting the start key to ROOT_KEY marks that no last record remains in
                        // the chain.
                        outgoing.setStartKey("ROOT_KEY");
                    }

                    // Writes the relinked root back first, then removes the record being handed
                    // out from the store.
                    getStore(this).update(outgoing, outgoing);

                    getStore(this).delete(incoming);

                    return incoming;
                }

                // The end key names a record the store does not hold; null is returned and the
                // root is left unchanged.
                return null;
            }
            return null;
        }
        else // if planned closing, take the next key added while closed, or null when none is left
        {
            return (BackupFileRecord) queue.dequeue();
        }
    }
}
