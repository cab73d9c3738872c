/*
 * Orders search results: non-directories come before directories, then entries are sorted by name,
 * without regard to case on case-insensitive platforms. Equal names fall back to comparing paths
 * with case. Null arguments, or a first argument that is not a BackupFile, compare as equal.
 */
package com.ixdaria.backup;

import java.util.Comparator;

class SearchResultComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
        if (o1 != null && o2 != null)
        {
            // Only the first argument's type is checked; when it is a BackupFile, the second is
            // cast as one too.
            if (o1 instanceof BackupFile)
            {
                BackupFile bfa = (BackupFile) o1;
                BackupFile bfb = (BackupFile) o2;
                // A directory compared with a file gives +1, so files sort first.
                if (bfa.isDirectory() && !bfb.isDirectory())
                {
                    return +1;
                }
                else if (!bfa.isDirectory() && bfb.isDirectory())
                {
                    return -1;
                }
                else
                {
                    String sa = bfa.getName();
                    String sb = bfb.getName();

                    int x = 0;
                    // A null name sorts before any other name.
                    if (sa == null && sb != null) return -1;
                    if (sa != null && sb == null) return +1;
                    // Two null names count as equal, so the paths decide.
                    if (sa == null)
                    {
                        x = 0;
                    }
                    else if (Platform.caseInsensitive)
                    {
                        x = sa.compareToIgnoreCase(sb);
                    }
                    else
                    {
                        x = sa.compareTo(sb);
                    }
                    if (x == 0)
                    {
                        sa = bfa.getPath();
                        sb = bfb.getPath();
                        // Paths are always compared with case, even on case-insensitive platforms.
                        // For example, "a.txt" and "A.TXT" tie on name there and are then ordered
                        // by path.
                        x = sa.compareTo(sb);
                    }
                    return x;
                }
            }
            else
            {
                // Non-BackupFile values count as equal, so a stable sort leaves them in their
                // original order.
                return 0;
            }
        }
        else
        {
            return 0;
        }
    }
}
