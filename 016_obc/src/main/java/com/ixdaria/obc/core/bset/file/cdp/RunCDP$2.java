/*
 * Keeps this instance's marker files in the ipc folder of the CDP dir. It touches ipc/running at
 * start and then every 30 passes of a 2-second loop, which is about every 60 seconds, and stops
 * the RunCDP as soon as ipc/stop exists. RunCDP.run treats a running marker younger than 5 minutes
 * as a live instance, so this refresh keeps other instances from starting. Both markers are closed
 * in finally, and an IOException is logged rather than thrown.
 */
package com.ixdaria.obc.core.bset.file.cdp;

import com.ixdaria.obc.IpcMarkerFile;

import java.io.File;
import java.io.IOException;

public class RunCDP$2 extends Thread {
    private final RunCDP cdp;

    RunCDP$2(RunCDP cdp, String name) {
        super(name);
        this.cdp = cdp;
    }

    private final void requestStop() {
        try {
            RunCDP.setStopped(this.cdp, true);
        } catch (Exception e) {
            ;
        }

    }

    public final void run() {
        try {
            IpcMarkerFile ipcRunning = new IpcMarkerFile(new File(RunCDP.getCdpDir(this.cdp), "ipc" + File.separator + "running"));
            IpcMarkerFile ipcStop = null;

            try {
                ipcStop = new IpcMarkerFile(new File(RunCDP.getCdpDir(this.cdp), "ipc" + File.separator + "stop"));
                ipcRunning.touch();
                int iterCount = 1;

                while (!RunCDP.isStopped(this.cdp)) {
                    RunCDP.getIpcWaiter(this.cdp).sleep(2000L);
                    // The stop marker is checked after each sleep, so a stop request takes effect
                    // within about 2 seconds; the break also skips the touch and gc steps for that
                    // pass.
                    if (ipcStop.exists()) {
                        this.requestStop();
                        break;
                    }

                    if (iterCount % 30 == 0) {
                        ipcRunning.touch();
                    }

                    // explicit GC request to reduce memory usage
                    if (iterCount % 15 == 0) {
                        System.gc();
                        System.runFinalization();
                    }

                    ++iterCount;
                }
            } finally {
                ipcRunning.close();
                if (ipcStop != null) {
                    ipcStop.close();
                }
            }
        } catch (IOException e) {
            RunCDP.getLogger(this.cdp).postMessage(RunCDP.getLogPrefix() + "[error] " + e.getMessage());
        }

    }
}
