/*
 * Sets the RunCDP's pendingReset flag and forces a garbage collection every 30 seconds until
 * stopped, so that the next addInfoList call flushes the current list; errors are logged and the
 * loop goes on.
 */
package com.ixdaria.obc.core.bset.file.cdp;

public class RunCDP$5 extends Thread {
    private final RunCDP cdp;

    RunCDP$5(RunCDP cdp, String name) {
        super(name);
        this.cdp = cdp;
    }

    public final void run() {
        while (!RunCDP.isStopped(this.cdp)) {
            try {
                RunCDP.setPendingReset(this.cdp, true);
                RunCDP.collectGarbage();
            } catch (Exception e) {
                RunCDP.getLogger(this.cdp).postMessage(RunCDP.getLogPrefix() + "[Error] " + e.getMessage());
            }

            RunCDP.getWaiter(this.cdp).sleep(30000L);
        }

    }
}
