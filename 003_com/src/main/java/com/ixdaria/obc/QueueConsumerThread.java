/*
 * Consumer thread that repeatedly takes an Integer from a WorkQueue, prints it with a timestamp,
 * and pauses between items.
 */
package com.ixdaria.obc;

class QueueConsumerThread extends Thread
{
    Sleeper pauser;
    private WorkQueue queue;

    QueueConsumerThread(WorkQueue queue, Sleeper pauser)
    {
        this.queue = queue;
        this.pauser = pauser;
    }

    /**
     * Dequeues and prints one item of the queue, then waits 2000 ms on pauser, and repeats until an
     * exception ends the loop.
     */
    public final void run()
    {
        try
        {
            while (true)
            {
                // The queue's monitor is held only for the dequeue and the print, and it is
                // released before the 2000 ms pause, so other threads can use the queue meanwhile.
                synchronized (queue)
                {
                    // The cast throws ClassCastException for an item that is not an Integer, and
                    // that ends the loop like any other exception.
                    Integer value = (Integer) queue.dequeue();
                    if (value != null)
                    {
                        System.out.println(new StringBuffer().append(DateUtil.getTimestamp()).append("Dequeue i=")
                                .append(value.toString()).toString());
                    }
                    else
                    {
                        System.out.println("Null object dequeued");
                    }
                }
                pauser.await(2000);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
