/*
 * Pairs an int with its display text; toString returns that text, so the text is what appears
 * wherever the item is turned into a string. Static factories build arrays of items from an int
 * array or from an inclusive range, and indexOfValue finds an item's position by its number.
 */
package com.ixdaria.obc;

import java.text.NumberFormat;

public class NumberItem {
    int value = 0;
    String text = "0";

    public NumberItem() {
    }

    public NumberItem(int number, String label) {
        value = number;
        text = label;
    }

    public NumberItem(int number) {
        this(number, Integer.toString(number));
    }

    public final int getValue() {
        return value;
    }

    public final String getText() {
        return text;
    }

    public final void setText(String label) {
        text = label;
    }

    /**
     * Returns null, not an empty array, for a null or empty input.
     */
    public final static NumberItem[] fromIntArray(int values[]) {
        if (values != null && values.length > 0) {
            NumberItem items[] = new NumberItem[values.length];
            for (int i = 0; i < values.length; i++) {
                items[i] = new NumberItem(values[i]);
            }
            return items;
        } else {
            return null;
        }
    }

    /**
     * Returns null when from is negative or greater than to. With padded set, numbers are zero-padded to
     * the digit count of to: range(0, 12, true) gives "00" to "12". Grouping is off, so 1000 prints
     * as "1000".
     */
    public final static NumberItem[] range(int from, int to, boolean padded) {
        if (from >= 0 && from <= to) {
            // NumberFormat.getInstance uses the default locale, so the digits follow that locale.
            NumberFormat format = NumberFormat.getInstance();
            format.setGroupingUsed(false);
            if (padded) {
                // The width comes from the digit count of to; for example, range(5, 100, true)
                // pads to 3 digits, so 5 prints as "005".
                format.setMinimumIntegerDigits(Integer.toString(to).length());
            } else {
                format.setMinimumIntegerDigits(0);
            }
            // Both ends are included: range(3, 7, false) makes 5 items.
            NumberItem items[] = new NumberItem[(to - from) + 1];
            int index = 0;
            for (int number = from; number <= to; number++) {
                items[index] = new NumberItem(number, format.format(number));
                index++;
            }

            return items;
        } else {
            return null;
        }
    }

    public final static NumberItem[] rangePadded(int from, int to) {
        return range(from, to, true);
    }

    /**
     * Same as range(0, max, true); a negative max returns null.
     */
    public final static NumberItem[] rangeFromZero(int max) {
        return rangePadded(0, max);
    }

    /**
     * Linear scan that returns the first match; a null element in items throws
     * NullPointerException.
     */
    public final static int indexOfValue(NumberItem items[], int number) {
        if (items == null) {
            return -1;
        }
        for (int i = 0; i < items.length; i++) {
            if (number == items[i].getValue()) {
                return i;
            }
        }

        return -1;
    }

    public final String toString() {
        return getText();
    }
}
