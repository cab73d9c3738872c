package com.ixdaria.afc.util;

/**
 * A gate that threads can wait on until another thread opens it or the timeout passes.
 */
public class Gate
{
    private boolean opened = false; 

    public synchronized void awaitOpen(long timeout) 
    {
        // if the timeout is 0 or the gate is already open, return immediately
        if (timeout > 0 && ! opened) 
        {
            // Note that wait(...) 
            // 1. releases the lock of this gate while waiting and  
            // 2. no special blocking queue is needed when it comes to multiple threads   
            try
            {
                wait(timeout);
            }
            catch (InterruptedException e)
            {
                // just let it pass through
            }
        }
    }

    public synchronized void open() 
    {       
        opened = true;
        notifyAll(); 
    }

    public synchronized void close() 
    {              
        opened = false;
        notifyAll();
    }

    public synchronized boolean isOpen()
    {       
        return opened;            
    }
}
