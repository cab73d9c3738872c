/*
 * Reads one line from standard input with simple backspace editing, while a progress spinner tied
 * to this prompt runs.
 */
package com.ixdaria.obc;

import java.io.IOException;

public class ConsoleLineReader extends ConsolePrompt {
    public ConsoleLineReader(String message) {
        super(message);
    }

    public final String readConsoleLine() throws IOException {
        ProgressSpinner spinner = new ProgressSpinner(this);
        spinner.start();
        char c;
        StringBuffer buffer = new StringBuffer(30);
        boolean loop = true;
        while(loop) {
            int r = System.in.read();
            c = (char)r;
            // End of stream, LF or CR ends the line, and the terminator is not stored; on input
            // "ab\r\n" the CR ends the loop and the LF is left for the drain below.
            if (r == -1 || c == '\n' || c == '\r') {
                loop = false;
                continue;
            }
            else if(c == '\b') {
                // A backspace with nothing buffered is ignored, so the buffer length never goes
                // below zero.
                if(buffer.length() == 0) {
                    continue;
                }
                buffer.setLength(buffer.length() - 1);
            }
            else {
                buffer.append(c);
            }
        }
        // discard the rest of the pending input
        int avail = System.in.available();
        for(int i = 0; i < avail; i++) {
            c = (char)System.in.read();
        }
        // Clears the running flag of the spinner started at the top of this method.
        spinner.running = false;
        return buffer.toString();
    }
}
