/*
 * Orders TreeKeyMap entries by the ByteKey each holds. Nulls sort first at both levels: a null
 * entry or null key comes before any non-null one, and two nulls compare equal.
 */
package com.ixdaria.obc;

import java.util.Comparator;

class TreeNodeKeyComparator
    implements Comparator
{
    public final int compare(Object o1, Object o2)
    {
        if (o1 == null)
        {
            return o2 == null ? 0 : -1;
        }
        else
        {
            if (o2 == null)
            {
                return 1;
            }
          
            // A non-null argument of any other type throws a RuntimeException naming which
            // argument failed, rather than failing on the cast.
            if (!(o1 instanceof TreeKeyMap))
            {
                throw new RuntimeException("[TreeNode.KeyMap.DEFAULT_CMP.compare] o1 is not an instance of TreeNode.KeyMap");
            }
            
            if (!(o2 instanceof TreeKeyMap))
            {
                throw new RuntimeException("[TreeNode.KeyMap.DEFAULT_CMP.compare] o2 is not an instance of TreeNode.KeyMap");
            }

            TreeKeyMap ev1 = (TreeKeyMap) o1;
            TreeKeyMap ev2 = (TreeKeyMap) o2;

            ByteKey key1 = TreeKeyMap.getKeyOf(ev1);
            ByteKey key2 = TreeKeyMap.getKeyOf(ev2);

            if (key1 == null)
            {
                return key2 == null ? 0 : -1;
            }
            else
            {
                if (key2 == null)
                {
                    return 1;
                }
              
                // Two non-null keys are ordered by ByteKey's own compareTo.
                return key1.compareTo(key2);
            }
        }
    }
}
