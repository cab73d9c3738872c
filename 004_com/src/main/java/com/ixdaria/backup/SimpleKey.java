package com.ixdaria.backup;

import java.io.UnsupportedEncodingException;

/**
 * Defines an index key holding a string value.
 */
public class SimpleKey implements ByteSequence, BdbConstants {
    /**
     * May be null; compareTo orders null first, but toBytes and length throw
     * NullPointerException on a null key.
     */
    private String key;

    public SimpleKey() {}
    public SimpleKey(SimpleKey key) {
        this.key = key.key;
    }

    public SimpleKey(String key) {
        this.key = key;
    }

    /**
     * Sets the index data for this key.
     */
    public final void setKey(String key) {
        this.key = key;
    }


    /**
     * Gets the index data for this key.
     * @return the key string.
     */
     public final String getKey() {
        return key;
     }


    public final byte[] toBytes() {
        try {
            // UTF-8 is a charset every Java runtime must support, so this catch is not expected to
            // run.
            return key.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(
                "[IBptree.SimpleKey.init]" +
                " UnsupportedEncodingException=" + e.getMessage());
        }
    }

    public final int length() {
        // Encoded byte count, not character count; e.g. "é" gives 2.
        return toBytes().length;
    }

    public int updateRange(byte[] b, int start, int numBytes) {
        try {
            // Replaces the key and returns the index after the consumed bytes; e.g. start 4 with 6
            // bytes returns 10.
            key = new String(b, start, numBytes, "UTF8");
            return start + numBytes;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(
                "[IBptree.SimpleKey.parseBytes]" +
                " UnsupportedEncodingException=" + e.getMessage());
        }
    }


    public final boolean equals(Object o) {
        // Delegates to compareTo, so comparing with a non-SimpleKey throws instead of returning
        // false.
        return compareTo(o) == 0;
    }


    public int compareTo(Object o) {
        if (!(o instanceof SimpleKey)) {
            throw new RuntimeException(
                "[IBptree.SimpleKey.compareTo] other is not of "+
                 "SimpleKey type!");
        }
        SimpleKey other = (SimpleKey)o;

        //Need to handle cases where key is null.
        if (key == null) {
           if (other.key == null) {
               return 0;
           } else {
               return -1;
           }
        } else {
           if (other.key == null) {
               return 1;
           } else {
               return key.compareTo(other.key);
           }
        }
    }

    public Object clone() {
        return new SimpleKey(this.key);
    }


    public final int hashCode() {
        // Equal non-null keys hash equally, matching equals.
        return key == null ? 0 : key.hashCode();
    }

    public final String toString() {
        return "[IBptree.SimpleKey] Key='" + key + "'";
    }
}
