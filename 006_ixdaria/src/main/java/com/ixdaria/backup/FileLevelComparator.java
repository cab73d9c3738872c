/*
 * Orders path strings by the level their owning ShadowProtectCommand assigns: the full image
 * first, then the differential, then incrementals by number. The order depends on the owner's
 * diffNumber at the time of the call.
 */
package com.ixdaria.backup;

import java.util.Comparator;

public class FileLevelComparator
    implements Comparator

{
    private final ShadowProtectCommand owner;

    public FileLevelComparator(ShadowProtectCommand owner)
    {
        this.owner = owner;
    }

    public int compare(Object o1, Object o2)
    {
        String f1 = (String) o1;
        String f2 = (String) o2;
        int level1 = ShadowProtectCommand.levelOf(owner, f1);
        int level2 = ShadowProtectCommand.levelOf(owner, f2);
        return level1 - level2;
    }
}
