package com.ixdaria.vmbackup;

import java.util.ArrayList;

/**
 * A rule which maps to an arbitrary target when all of its conditions match the given strings.
 * Usage:
 * MatchRule aNameRule = MatchRule.of(newPath);
 * aNameRule.addCondition(oldPath, MatchRule.PREFIX);
 * Object anchor = aNameRule.match(new String[] {aNameString});
 */
public class MatchRule
{
    // flag to indicate matching technique
    static final Byte EXACT = 0;
    static final Byte PREFIX = 1;
    private static final Byte REVERSE_PREFIX = 2;

    private Object target;

    // separate representation of a list of conditions, so we can match against the list of strings we pass into the match method
    private ArrayList keys = new ArrayList();
    private ArrayList modes = new ArrayList();

    public static MatchRule of(Object value)
    {
        return new MatchRule(value);
    }

    private MatchRule(Object mappedTo)
    {
        target = mappedTo;
    }

    public void addCondition(String key, Byte aFlag)
    {
        // we don't check for dupicate keys
        keys.add(key);
        modes.add(aFlag);
    }

    public String[] getKeys()
    {
        String[] aArray = new String[keys.size()];
        return (String[]) keys.toArray(aArray);
    }

    public Object match(String[] values)
    {
        if (values == null || values.length != keys.size())
        {
            return null;
        }
        // once first key is not matching can return immediately
        // test all keys against associated strings
        for (int i = 0; i < keys.size(); i++)
        {
            if (EXACT.compareTo((Byte) modes.get(i)) == 0)
            {
                // not the same string fail
                if (!((String) keys.get(i)).equals(values[i]))
                {
                    return null;
                }
            }
            else if (PREFIX.compareTo((Byte) modes.get(i)) == 0)
            {
                // key is not a prefix of the value, fail
                if (!values[i].startsWith((String) keys.get(i)))
                {
                    return null;
                }
            }
            else if (REVERSE_PREFIX.compareTo((Byte) modes.get(i)) == 0)
            {
                // value is not a prefix of the key, fail
                if (!((String) keys.get(i)).startsWith(values[i]))
                {
                    return null;
                }
            }
        }
        return target;
    }

}
