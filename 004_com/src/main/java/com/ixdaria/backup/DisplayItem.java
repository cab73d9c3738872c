/*
 * Pairs an arbitrary value with display text, so a widget shows the text through toString while
 * the caller gets the value back.
 */
package com.ixdaria.backup;

public class DisplayItem {
    Object value = null;
    String text = "";

    public DisplayItem() {
    }

    public DisplayItem(Object value, String text) {
        this.value = value;
        this.text = text;
    }

    public DisplayItem(Object value) {
        // Uses the value's own toString as the text, so a null value throws NullPointerException
        // here.
        this(value, value.toString());
    }

    public final Object getValue() {
        return this.value;
    }

    public final String getText() {
        return this.text;
    }

    public final String toString() {
        return this.getText();
    }
}
