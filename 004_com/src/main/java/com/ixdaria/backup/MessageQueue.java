package com.ixdaria.backup;

/**
 * Queue interface.
 * 
 */
public interface MessageQueue {

  // Properties
  /** To check debug property to display more info */
  public final static String debugProperty =
      System.getProperty("com.ixdaria.afc.adt.Queue.debug");

  /** Flag for debug */
  public final static boolean debug =

"true".equalsIgnoreCase(debugProperty);

  /** To check info property to display more info */
  public final static String infoProperty =
      System.getProperty("com.ixdaria.afc.adt.Queue.info");

  /** Flag for info */
  public final static boolean info = debug
      ||

"true".equalsIgnoreCase(infoProperty);

  // Public member methods
  /**
   * Enqueues an object.
   * 
   * @param obj
   * Object
   */
  public void enqueue(Object obj) throws InterruptedException;

  /**
   * Dequeue an object.
   * 
   * @return Object
   */
  public Object dequeue();

  /**
   * Checks the queue is empty or not.
   * 
   * @return boolean whether entry store in queue or not.
   */
  public boolean isEmpty();

  /**
   * To clear all queue.
   */
  public void clear();
}
