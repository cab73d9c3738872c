package com.ixdaria.backup;

import java.util.Comparator;

/**
 * Orders paths by the owner's current file level, ascending. Results change once diffNumber is
 * set.
 */
public class FileLevelComparator
    implements Comparator

{
    private final ShadowProtectCommand owner;

    public FileLevelComparator(ShadowProtectCommand owner)
    {
        this.owner = owner;
    }

    public int compare(Object paramObject1, Object paramObject2)
    {
        String f1 = (String) paramObject1;
        String f2 = (String) paramObject2;
        int l1 = ShadowProtectCommand.levelOf(owner, f1);
        int l2 = ShadowProtectCommand.levelOf(owner, f2);
        // Levels range from -1 to 1001, so the subtraction cannot overflow.
        return l1 - l2;
    }
}
