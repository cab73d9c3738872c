package com.ixdaria.afc.util;

/**
 * A sleep that another thread can end early. A wake-up ends the sleep going on, or the next one
 * if none is; each sleep clears it when it ends, so the one after sleeps its full time again.
 */
public class Sleeper extends com.ixdaria.obc.Sleeper {

    /** Sleeps the time in ms, or until woken up. */
    public void sleep(long time) {
        await(time);
        reset();
    }

    public void pause(long time) { sleep(time); }
    public void waitFor(long time) { sleep(time); }
    public void awaitSignal(long time) { sleep(time); }

    /** Ends the sleep going on, or the next one. */
    public void wakeUp() {
        release();
    }

    public void wake() { wakeUp(); }
    public void signal() { wakeUp(); }
    public void unlock() { wakeUp(); }
}
