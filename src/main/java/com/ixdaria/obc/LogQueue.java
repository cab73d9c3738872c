package com.ixdaria.obc;

import java.util.LinkedList;

/**
 * A queue of log text waiting to be written. Any thread may queue a line with <code>log</code>;
 * the writer takes the lines in the order they came with <code>nextLabel</code>.
 *
 * @see TimedLabel
 */
public abstract class LogQueue
{
  private LinkedList queue = new LinkedList();
  /**
   * Queues the text to be written.
   */
  public void log(String text)
  {
    synchronized (queue)
    {
      queue.addLast(new TimedLabel(text));
    }
  }
  /**
   * Takes the oldest queued label, or returns null if the queue is empty.
   */
  protected final TimedLabel nextLabel()
  {
    synchronized (queue)
    {
      return queue.isEmpty() ? null : (TimedLabel) queue.removeFirst();
    }
  }
  /**
   * Called instead of printing a stack trace when a write fails; the queued labels are kept for
   * the next try. Subclasses that must hear of failed writes override it.
   */
  protected void handleWriteError()
  {
  }
}
