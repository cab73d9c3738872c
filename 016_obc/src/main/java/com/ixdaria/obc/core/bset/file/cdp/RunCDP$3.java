/*
 * Asks the named pipe every 5 seconds, until stopped, whether the UI or the scheduler is running;
 * the RunCDP constructor starts this thread only when the Windows helper exists. Either answer
 * stamps lastActivity. On the first contact of a quiet spell it also sets reloadPending and calls
 * pauseAllUsers for the UI or resumeAllUsers for the scheduler. doSend then holds off until 60
 * seconds pass without contact, and then reloads the users. Any other answer changes nothing.
 */
package com.ixdaria.obc.core.bset.file.cdp;

public class RunCDP$3 extends Thread {
    private final RunCDP cdp;

    RunCDP$3(RunCDP cdp, String name) {
        super(name);
        this.cdp = cdp;
    }

    public final void run() {
        while (!RunCDP.isStopped(this.cdp)) {
            String runByWhichProc = RunCDP.getWinUtil().connectPipe(RunCDP.getPipeName(this.cdp));
            if ("UI".equals(runByWhichProc)) {
                RunCDP.setLastActivity(this.cdp, System.currentTimeMillis());
                // Guarding on reloadPending means the users are touched only once per quiet spell;
                // later contacts just push lastActivity forward and so push back the reload.
                if (!RunCDP.isReloadPending(this.cdp)) {
                    RunCDP.setReloadPending(this.cdp, true);
                    RunCDP.pauseAllUsers(this.cdp);
                }

                RunCDP.getLogger(this.cdp).postMessage(RunCDP.getLogPrefix() + "UI Running " + RunCDP.getLastActivity(this.cdp));
            } else if ("SCHEDULER".equals(runByWhichProc)) {
                RunCDP.setLastActivity(this.cdp, System.currentTimeMillis());
                if (!RunCDP.isReloadPending(this.cdp)) {
                    RunCDP.setReloadPending(this.cdp, true);
                    // A scheduler contact resumes the users: their running jobs are ended, and
                    // the reload after the quiet window starts them again.
                    RunCDP.resumeAllUsers(this.cdp);
                }

                RunCDP.getLogger(this.cdp).postMessage(RunCDP.getLogPrefix() + "SCHEDULER Running " + RunCDP.getLastActivity(this.cdp));
            }

            try {
                Thread.sleep(5000L);
            } catch (Exception e) {
                ;
            }
        }

    }
}
