package com.ixdaria.obc;

import java.text.NumberFormat;

/**
 * Pairs an int value with its display text, for example for list and combo items.
 */
public class NumberItem {
    int value = 0;
    String text = "0";

    public NumberItem() {
    }

    public NumberItem(int i, String s) {
        value = i;
        text = s;
    }

    public NumberItem(int i) {
        this(i, Integer.toString(i));
    }

    public final int getValue() {
        return value;
    }

    public final String getText() {
        return text;
    }

    public final void setText(String s) {
        text = s;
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
     * Returns null when i is negative or greater than j. With flag set, numbers are zero-padded to
     * the digit count of j: range(0, 12, true) gives "00" to "12". Grouping is off, so 1000 prints
     * as "1000".
     */
    public final static NumberItem[] range(int i, int j, boolean flag) {
        if (i >= 0 && i <= j) {
            NumberFormat numberformat = NumberFormat.getInstance();
            numberformat.setGroupingUsed(false);
            if (flag) {
                numberformat.setMinimumIntegerDigits(Integer.toString(j).length());
            } else {
                numberformat.setMinimumIntegerDigits(0);
            }
            NumberItem items[] = new NumberItem[(j - i) + 1];
            int k = 0;
            for (int l = i; l <= j; l++) {
                items[k] = new NumberItem(l, numberformat.format(l));
                k++;
            }

            return items;
        } else {
            return null;
        }
    }

    public final static NumberItem[] rangePadded(int i, int j) {
        return range(i, j, true);
    }

    /**
     * rangeFromZero(59) gives "00" to "59".
     */
    public final static NumberItem[] rangeFromZero(int i) {
        return rangePadded(0, i);
    }

    /**
     * Returns the position of the first item with the value, or -1 when there is none or items is
     * null.
     */
    public final static int indexOfValue(NumberItem items[], int i) {
        if (items == null) {
            return -1;
        }
        for (int j = 0; j < items.length; j++) {
            if (i == items[j].getValue()) {
                return j;
            }
        }

        return -1;
    }

    public final String toString() {
        return getText();
    }
}
