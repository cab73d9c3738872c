/*
 * A settings object with no fields of its own. Every instance equals every other instance,
 * including subclass instances, all share one hash code, and clone copies through Object.clone.
 */
package com.ixdaria.obc;

/** The compression settings of a backup set. */
public class CompressionSettings implements Cloneable {

    public boolean equals(Object obj) {
        return obj instanceof CompressionSettings;
    }

    public int hashCode() {
        return CompressionSettings.class.hashCode();
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
