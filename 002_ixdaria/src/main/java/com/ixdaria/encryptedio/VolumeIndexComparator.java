/*
 * Orders file paths ascending by VolumeFileSet's file number: unrecognized names (-1) first, then
 * the base volume, differentials and increments. The result depends on the set's diffVolIndex at
 * the time of sorting.
 */
package com.ixdaria.encryptedio;

import java.util.Comparator;

public class VolumeIndexComparator
        implements Comparator
{

    private final VolumeFileSet volumeSet;

    public VolumeIndexComparator(VolumeFileSet volumeSet)
    {
        this.volumeSet = volumeSet;
    }

    public int compare(Object first, Object second)
    {
        String firstFile = (String) first;
        String secondFile = (String) second;

        int firstIndex = VolumeFileSet.parseNumber(volumeSet, firstFile);
        int secondIndex = VolumeFileSet.parseNumber(volumeSet, secondFile);

        return firstIndex - secondIndex;
    }

}
