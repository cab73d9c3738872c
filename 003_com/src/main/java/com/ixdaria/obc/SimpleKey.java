/*
 * String key for the tree, ordered by String.compareTo, with null sorting before any string. Its
 * byte form is the UTF-8 encoding of the value. getBytes2 and getLength encode it, and copyInto
 * decodes a byte range back into the value and returns the offset just past that range. equals is
 * defined through compareTo and hashCode uses the string's hash, so equal keys hash alike.
 */
package com.ixdaria.obc;

import java.io.UnsupportedEncodingException;

public class SimpleKey implements ByteKey, DebugFlags {

    private String value;

    public SimpleKey() {
    }

    public SimpleKey(String text) {
        value = text;
    }

    public SimpleKey(SimpleKey other) {
        value = other.value;
    }

    public final void setValue(String text) {
        value = text;
    }

    public final String getValue() {
        return value;
    }

    public final byte[] getBytes2() {
        try {
            return value.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException((new StringBuffer()).append("[IBptree.SimpleKey.init] UnsupportedEncodingException=").append(e.getMessage()).toString());
        }
    }

    public final int getLength() {
        // Length is counted in UTF-8 bytes, not characters, so "é" gives 2. A null value throws
        // NullPointerException from getBytes2.
        return getBytes2().length;
    }

    /**
     * length is a byte count, and the decoded string replaces the whole value.
     */
    public int copyInto(byte bytes[], int offset, int length) {
        try {
            value = new String(bytes, offset, length, "UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException((new StringBuffer()).append("[IBptree.SimpleKey.parseBytes] UnsupportedEncodingException=").append(e.getMessage()).toString());
        }
        return offset + length;
    }

    public final boolean equals(Object obj) {
        // Comparing with anything but a SimpleKey throws RuntimeException instead of returning
        // false.
        return compareTo(obj) == 0;
    }

    public int compareTo(Object obj) {
        if (!(obj instanceof SimpleKey)) {
            throw new RuntimeException("[IBptree.SimpleKey.compareTo] other is not of SimpleKey type!");
        }
        SimpleKey simplekey = (SimpleKey) obj;
        if (value == null) {
            if (simplekey.value == null) {
                return 0;
            } else {
                return -1;
            }
        }
        if (simplekey.value == null) {
            return 1;
        } else {
            return value.compareTo(simplekey.value);
        }
    }

    public Object clone() {
        return new SimpleKey(value);
    }

    public final int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    public final String toString() {
        return (new StringBuffer()).append("[IBptree.SimpleKey] Key='").append(value).append("'").toString();
    }

}
