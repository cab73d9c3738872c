/*
 * Prints a prompt and reads one line from standard input byte by byte, applying backspaces itself
 * and then discarding whatever input is still buffered.
 */
package com.ixdaria.backup;

import java.io.IOException;

public class ConsoleInput
{
    private String prompt;

    public ConsoleInput(String prompt)
    {
        this.prompt = prompt;
    }

    public final String getPrompt()
    {
        return this.prompt;
    }


    public String readLine()
    throws IOException
    {
        char newline = '\n';
        char cr = '\r';
        char bs = '\b';
        System.out.print(prompt);

        StringBuffer sb = new StringBuffer(30);

        char ch;
        while (true)
        {
            int r = System.in.read();
            // Each byte becomes one char, so characters encoded in more than one byte are not
            // reassembled.
            ch = (char)r;

            // End of stream, LF or CR ends the line and is not kept, so pressing Enter at once
            // returns an empty string.
            if (r == -1 || ch == newline || ch == cr)
                break;

            if (ch == bs)
            {
                // A backspace with nothing typed yet is ignored.
                if (sb.length() == 0)
                    continue;

                sb.setLength(sb.length() - 1);
                continue;
            }

            sb.append(ch);
        }

        // discard whatever is left in the input buffer
        int avails = System.in.available();
        // Drops leftover bytes, such as the LF after a CR, so they do not end the next readLine
        // early.
        for(int x = 0; x < avails; x++)
        {
            ch = (char) System.in.read();
        }

        return sb.toString();
    }
}
