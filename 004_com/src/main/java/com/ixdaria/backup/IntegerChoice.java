/*
 * Pairs an int value with a display label, which toString returns, and builds arrays of them for
 * choice lists. The factories either label each value with its decimal text or format a contiguous
 * range, optionally zero padded to the width of the largest value, and indexOfValue maps a value
 * back to its position.
 */
package com.ixdaria.backup;

import java.text.NumberFormat;

public class IntegerChoice
{
    int value = 0;
    String label = "0";

    public IntegerChoice() {}

    public IntegerChoice(int value, String label)
    {
        this.value = value;
        this.label = label;
    }

    public IntegerChoice(int value)
    {
        this(value, Integer.toString(value));
    }

    public final int getValue()
    {
        return this.value;
    }

    public final String getLabel()
    {
        return this.label;
    }

    public final void setLabel(String label)
    {
    	this.label = label;
    }

    public static final IntegerChoice[] fromArray(int[] values)
    {
        // Null or empty input yields null, not an empty array.
        if (values == null || values.length <= 0)
        {
            return null;
        }

        IntegerChoice[] result = new IntegerChoice[values.length];

        for (int i = 0; i < values.length; i++)
        {
            result[i] = new IntegerChoice(values[i]);
        }

        return result;
    }

    public static final IntegerChoice[] createRange(int start, int finish, boolean pad)
    {
        // A negative start or reversed bounds return null, and a start equal to finish gives one
        // element.
        if (start < 0 || start > finish)
        {
            return null;
        }

        NumberFormat formatter = NumberFormat.getInstance();

        // With grouping off, values of 1000 and above carry no separators.
        formatter.setGroupingUsed(false);

        if (pad)
        {
            // Example: createRange(3, 12, true) pads to two digits, so values 3 to 12 get the
            // labels 03 through 12.
            formatter.setMinimumIntegerDigits(Integer.toString(finish).length());
        }
        else
        {
            formatter.setMinimumIntegerDigits(0);
        }

        IntegerChoice[] result = new IntegerChoice[finish - start + 1];

        for (int i = start, j = 0; i <= finish; i++, j++)
        {
            result[j] = new IntegerChoice(i, formatter.format(i));
        }

        return result;
    }

    public static final IntegerChoice[] createPaddedRange(int start, int finish)
    {
        return createRange(start, finish, true);
    }

    public static final IntegerChoice[] createZeroBasedRange(int finish)
    {
        return createPaddedRange(0, finish);
    }

    public static final int indexOfValue(IntegerChoice[] check_list, int value)
    {
        if (check_list == null)
        {
            return -1;
        }

        for (int i = 0; i < check_list.length; i++)
        {
            // Returns the index of the first match; elements have to be non-null.
            if (value == check_list[i].getValue())
            {
                return i;
            }
        }

        return -1;
    }

    public final String toString()
    {
        return getLabel(); // use label only
    }
}
