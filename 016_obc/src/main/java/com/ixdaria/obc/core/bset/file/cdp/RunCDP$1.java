/*
 * Runs the upload loop of a RunCDP: until it is stopped, it calls doSend, logs any exception
 * instead of letting it end the thread, and then waits 5 seconds on the sleeper it shares with the
 * main loop.
 */
package com.ixdaria.obc.core.bset.file.cdp;

public class RunCDP$1 extends Thread {
    private final RunCDP cdp;

    RunCDP$1(RunCDP cdp, String name) {
        super(name);
        this.cdp = cdp;
    }

    public final void run() {
        while (!RunCDP.isStopped(this.cdp)) {
            try {
                this.cdp.doSend();
            } catch (Exception e) {
                RunCDP.getLogger(this.cdp).postMessage(RunCDP.getLogPrefix() + "[Error] " + e.getMessage());
            }

            RunCDP.getWaiter(this.cdp).sleep(5000L);
        }

    }
}
