/*
 * Thread that prints, every 20 ms while running is true, the prompt and a row of asterisks, then a
 * carriage return and the prompt again, so the cursor sits before the asterisks.
 */
package com.ixdaria.obc;

class ProgressSpinner extends Thread {
    private final ConsoleLineReader progress;
    /**
     * Volatile so that a false set by another thread is seen by the loop.
     */
    volatile boolean running;

    ProgressSpinner(ConsoleLineReader progress) {
        this.progress = progress;
        running = true;
    }

    public final void run() {
        while (running) {
            System.out.print((new StringBuffer()).append("\r").append(progress.getPrompt()).append("*******************").append("\r").append(progress.getPrompt()).toString());
            System.out.flush();
            try {
                sleep(20L);
            } catch (InterruptedException e) {
            }
        }
    }
}
