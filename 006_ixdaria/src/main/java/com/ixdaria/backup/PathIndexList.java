/*
 * Keeps an ordered queue of paths with a parallel list of numeric indexes and a parallel list of
 * extra strings. Each index equals the construction offset plus the position at which the path was
 * added. Callers walk the queue with hasNext and advance, and map an index back to its path with
 * getPathByIndex. Paths may be appended while iterating, and hasNext sees them.
 */
package com.ixdaria.backup;

import java.util.ArrayList;

class PathIndexList
{

    int offset = -1;
    /**
     * Overwritten with -1 by the constructor, so iteration always starts before the first element.
     */
    int cursor = Integer.MIN_VALUE;
    ArrayList indexes = new ArrayList();
    ArrayList paths = new ArrayList();
    ArrayList extras = new ArrayList();

    public PathIndexList(int offset)
    {
        cursor = -1;
        this.offset = offset;
    }

    public int size()
    {
        return paths.size();
    }

    public void add(String path)
    {
        add(path, "");
    }

    public void add(String path, String extra)
    {
        // The index is the offset plus the count before appending: offset 0 gives 0, 1, 2, and
        // offset 5 gives 5, 6, 7.
        indexes.add(new Integer(offset + indexes.size()));
        paths.add(path);
        extras.add(extra);
    }

    public boolean hasNext()
    {
        return cursor < paths.size() - 1;
    }

    public int advance()
    {
        // Moves before reading, so the first call returns the first index; calling it when hasNext
        // is false throws IndexOutOfBoundsException.
        cursor++;
        return ((Integer)indexes.get(cursor)).intValue();
    }

    public int getIndex(int i)
    {
        return ((Integer)indexes.get(i)).intValue();
    }

    public String getPath(int i)
    {
        return (String)paths.get(i);
    }

    public String getPathByIndex(int i)
    {
        // Subtracting the offset turns a stored index back into a list position; with offset 5,
        // index 7 reads position 2.
        return (String)paths.get(i - offset);
    }

    public int currentIndex()
    {
        // Valid only after advance has been called at least once, since cursor starts at -1.
        return ((Integer)indexes.get(cursor)).intValue();
    }

    public ArrayList getPaths()
    {
        // Returns the live list, so callers see later additions and can change the queue.
        return paths;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < paths.size(); i++)
        {
            if(i > 0)
                sb.append(",");
            sb.append("#");
            // Produces entries like "#0/a,#1/b": each index is written directly before its path
            // with no separator.
            sb.append((new StringBuffer()).append("").append(((Integer)indexes.get(i)).intValue()).toString());
            sb.append(getPath(i));
        }

        return sb.toString();
    }
}
