package com.ixdaria.obc;

/**
 * A pipe of objects passed between threads.
 */
public interface EventPipe
{
    public final static String debugProperty = System.getProperty("com.ixdaria.afc.adt.Queue.debug");
    public final static boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);
    public final static String infoProperty = System.getProperty("com.ixdaria.afc.adt.Queue.info");
    public final static boolean infoEnabled  = debugEnabled || "true".equalsIgnoreCase(infoProperty);
    
    
    /**
     * Adds an object to the pipe.
     * 
     * @param fields the object to add
     * @throws InterruptedException
     */
    public void put(Object fields)
        throws InterruptedException;
    
    /**
     * Gets the object at the head of the pipe.
     * 
     * @return the object that is the head of the pipe.
     */
    public Object take();
    
    /**
     * Indicates if this message pipe is empty.
     * 
     * @return <code>true</code> if this message pipe is empty,
     *         <code>false</code> otherwise.
     */    
    public boolean isEmpty();    
    
    /**
     * This method removes all elements from the message pipe.
     */
    public void clear();
}
