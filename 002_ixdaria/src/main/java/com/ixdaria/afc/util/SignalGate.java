package com.ixdaria.afc.util;

/**
 * Allows a single thread to issue a signal that will allow threads
 * waiting on that signal to proceed. The signal can be reset by
 * calling reset().
 */
public class SignalGate
{
    /** Status of gate, true if opened */
    private boolean signaled = false;

    public SignalGate()
    {
    }

    /**
     * Waits for someone to signal us.
     *
     * @param timeout Max time to wait for the signal before continuing,
     * 0 or less to return at once.
     */
    public synchronized void awaitSignal(long timeout)
    {
        // Returns at once if already signaled or if timeout is 0 or less. Otherwise it waits once
        // and does not re-check the flag. A notify, a timeout or an interrupt all return, and the
        // interrupt is swallowed.
        if (timeout <= 0 || signaled) return;

        try
        {
            wait(timeout);
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Issues a signal.
     */
    public synchronized void signal()
    {
        signaled = true;
        notifyAll();
    }

    /**
     * Resets the signal so that all future callers to
     * awaitSignal() block until signalled.
     */
    public synchronized void reset()
    {
        signaled = false;
        // Waiters woken here return even though the gate is not signaled.
        notifyAll();
    }

}
