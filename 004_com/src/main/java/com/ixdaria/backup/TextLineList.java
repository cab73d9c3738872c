/*
 * Holds an array of lines and a path: readFileText returns what readLine gives from a ConsoleInput
 * built on the path, and printLines prints each line to standard output and does nothing when the
 * array is null.
 */
package com.ixdaria.backup;

import java.io.IOException;

public class TextLineList
{
    private String[] lines;
    private String   path;

    public TextLineList(final String[] lines, final String path)
    {
        this.lines = lines;
        this.path = path;
    }

    public final String readFileText() throws IOException
    {
        return new ConsoleInput(this.path).readLine();
    }

    public final void printLines()
    {
        if (this.lines == null)
        {
            return;
        }

        for (int i = 0; i < this.lines.length; i++)
        {
            System.out.println(this.lines[i]);
        }
    }
}
