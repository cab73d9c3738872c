/*
 * Holds items in FIFO order with a soft capacity. Enqueue always appends, but when the queue was
 * already full the producer waits on the queue's monitor until enough dequeues move its item into
 * the first capacity slots. Every public method is synchronized on the queue, and enqueue and
 * dequeue both call notifyAll so waiting producers recheck their position. Dequeue never blocks
 * and returns null when empty. When the debug flag is on, each enqueue and dequeue appends a line
 * with a timestamp, the thread name and hash, and the item to a debug file that the constructor
 * deletes first.
 */
package com.ixdaria.backup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.LinkedList;

public class BoundedQueue implements MessageQueue
{
    /**
     * Queue order is list order: items are appended at the end and dequeued from the front.
     */
    private LinkedList items = new LinkedList();
    /**
     * Soft limit: the list can hold more than this while producers are blocked waiting.
     */
    private int capacity;
    private boolean stopped = false;

    /**
     * Opened and closed anew for every debug line, in append mode, so lines from all calls
     * accumulate in one file.
     */
    private OutputStream debugStream;

    public BoundedQueue(int capacity)
    {
        this.capacity = capacity;

        if (debug)
        {
            try
            {
                // Deleting the old debug file at construction means each new queue starts a fresh
                // log; a failed delete is ignored.
                new File("com.ixdaria.afc.adt.Queue.debug").delete();
            }
            catch (Exception ex)
            {
            }
        }
    }

    private final synchronized boolean isFull()
    {
        return items.size() >= capacity;
    }

    public final synchronized boolean isEmpty()
    {
        return items.size() == 0;
    }

    public final synchronized void enqueue(Object item)
                  throws InterruptedException
    {
        // A timeout of -1 means wait with no time limit.
        enqueueWithTimeout(item, -1);
    }

    public final synchronized void enqueueWithTimeout(Object item, long timeout)
                  throws InterruptedException
    {
        if (debug)
        {
            try
            {
                Thread t = Thread.currentThread();
                String line = DateUtil.timestamp() +
                              t.getName() + t.hashCode() +
                              "[Queue.enqueue] ";
                debugStream = new FileOutputStream(new File("com.ixdaria.afc.adt.Queue.debug"), true);
                try
                {
                    debugStream.write(line.getBytes());
                    debugStream.write(item.toString().getBytes());
                    debugStream.write(PlatformFlags.lineSeparator.getBytes());
                }
                finally
                {
                    debugStream.close();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace(System.err);
            }
        }

        // Room left: the item is appended and the producer returns without waiting.
        if (!isFull())
        {
            items.add(item);
        }
        else if (timeout == -1)
        {
            // Appended even though full, then the producer waits; e.g. with capacity 3 and three
            // items, the new item sits at index 3 and is released when one dequeue shifts it to
            // index 2.
            items.add(item);

            while (!stopped &&
                   items.lastIndexOf(item) > capacity - 1)
            {
                // The producer waits until its item has moved within capacity.
                wait();
            }
        }
        else
        {
            // Any timeout other than -1 lands here; with 0 or a negative value the deadline has
            // already passed, so an item beyond capacity fails at once.
            items.add(item);

            long begin = System.currentTimeMillis();
            long end = begin + timeout;
            while (!stopped &&
                   items.lastIndexOf(item) > capacity - 1)
            {
                // Same as above, but gives up once the timeout has passed.
                long remain = end - System.currentTimeMillis();
                if (remain <= 0)
                {
                    // The item is removed before throwing, so it does not stay queued after a
                    // timed-out enqueue.
                    items.remove(item);
                    // The timeout is reported as InterruptedException, the same type an interrupt
                    // during wait raises; only the message "Enqueue timeout!" tells them apart.
                    throw new InterruptedException("Enqueue timeout!");
                }
                wait(remain);
            }
        }

        // Wakes other producers and any waiters after a new item has been appended.
        notifyAll();
    }

    public final synchronized Object dequeue()
    {
        if (!isEmpty())
        {
            Object item = items.removeFirst();
            // Each removal shifts every queued item forward by one, so blocked producers are woken
            // to check whether theirs is now within capacity.
            notifyAll();

            if (debug)
            {
                try
                {
                    Thread t = Thread.currentThread();
                    String line = DateUtil.timestamp() +
                                  t.getName() + t.hashCode() +
                                  "[Queue.dequeue] ";
                    debugStream = new FileOutputStream(new File("com.ixdaria.afc.adt.Queue.debug"), true);
                    try
                    {
                        debugStream.write(line.getBytes());
                        debugStream.write(item.toString().getBytes());
                        debugStream.write(PlatformFlags.lineSeparator.getBytes());
                    }
                    finally
                    {
                        debugStream.close();
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace(System.err);
                }
            }

            return item;
        }
        else
        {
            // An empty queue gives null instead of blocking, so a null item cannot be told apart
            // from emptiness.
            return null;
        }
    }

    public final synchronized void clear()
    {
        // Clears through dequeue, so waiting producers are notified on each removal, and each
        // removal is logged when debug is on.
        while (!isEmpty())
        {
            dequeue();
        }
    }
}
