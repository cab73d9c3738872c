/*
 * Keeps an ordered list of unique paths, each with a label and a number counted up from a base
 * index, in three parallel lists that stay the same length. A cursor starts before the first entry
 * and moves forward through nextIndex. pathForIndex maps a number back to its path by subtracting
 * the base.
 */
package com.ixdaria.encryptedio;

import java.util.ArrayList;

class IndexedPathList {
    int baseIndex = -1;
    int cursor = Integer.MIN_VALUE;

    ArrayList indexes = new ArrayList();
    ArrayList paths = new ArrayList();
    ArrayList pathLabels = new ArrayList();

    public IndexedPathList(int initialIndex)
    {
        cursor = -1;
        baseIndex = initialIndex;
    }
    public int size() { return paths.size(); }

    public void addPath(String aPath) {
        addPath(aPath, "");
    }

    public void addPath(String aPath, String label) {

        // Duplicates are dropped before numbering, so numbers stay consecutive: with base 0,
        // adding a, b, a gives a=0 and b=1.
        if (paths.contains(aPath)) return;

        indexes.add(new Integer(baseIndex + indexes.size()));
        paths.add (aPath);
        pathLabels.add(label);
    }

    public boolean hasNext() { return (cursor < paths.size() - 1); }

    /**
     * Callers must check hasNext first; the cursor moves before the read, so the first call
     * returns the base index.
     */
    public int nextIndex() { return ((Integer)indexes.get(++cursor)).intValue(); }

    public int indexAt(int i) { return ((Integer)indexes.get(i)).intValue(); }
    public String pathAt(int i) {return (String)paths.get(i); }

    public String pathForIndex(int i) {return (String)paths.get(i - baseIndex); }

    public int currentIndex() { return ((Integer)indexes.get(cursor)).intValue(); }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        for(int j = 0; j<paths.size(); j++)
        {
            if (j>0) buffer.append(",");

            // each entry is written as #index followed by the path
            buffer.append("#");
            buffer.append("" + ((Integer) indexes.get(j)).intValue());

            buffer.append(pathAt(j));
        }
        return buffer.toString();
    }
}
