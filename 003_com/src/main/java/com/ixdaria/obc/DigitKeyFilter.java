/*
 * Key listener that limits the group's number field to digits, at most four of them.
 */
package com.ixdaria.obc;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class DigitKeyFilter
        extends KeyAdapter {

    DigitKeyFilter(CheckGroup group) {
        owner = group;
    }

    public final void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        // Backspace, escape, delete and tab pass through unchecked, so editing keys still work in
        // a full field.
        if (c == '\b' || c == '\033' || c == '\177' || c == '\t') {
            return;
        }
        // With "1234" already in the field, any further digit beeps and is consumed, as is any
        // non-digit.
        if (!Character.isDigit(c) || owner.numberField.getText().length() == 4) {
            owner.getToolkit().beep();
            e.consume();
        }
    }

    private final CheckGroup owner;
}
