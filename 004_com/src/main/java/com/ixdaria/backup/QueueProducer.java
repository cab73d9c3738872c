/*
 * Loops endlessly, adding 0, 1, 2 and so on to the shared queue while holding the queue's lock,
 * printing each value, then calling await(500) on its own PauseGate; only an exception ends the
 * thread.
 */
package com.ixdaria.backup;

/**
 * Enqueues increasing numbers into a queue in regular intervals.
 */
class QueueProducer extends Thread 
{
  PauseGate ticker;
  private MessageQueue queue;

  QueueProducer(MessageQueue queue)
  {
    this.queue = queue;
    ticker = new PauseGate();
  }

  public final void run() 
  {
    try
    {
      for (int i=0; true; i++) 
      {
        synchronized (queue) 
        {
          Integer j = new Integer(i);
          queue.enqueue(j);
          System.out.println(DateUtil.getTimestamp() + "Enqueued i=" + j.toString());
        }
        ticker.await(500L);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
