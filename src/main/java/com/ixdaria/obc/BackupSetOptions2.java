/*
 * Holds no state: every instance equals any other, all share one hash code, and clone returns a
 * field-for-field copy of the empty object.
 */
package com.ixdaria.obc;

/** The settings of a backup set (BackupSet.getSettings). */
public class BackupSetOptions2 implements Cloneable {

    public boolean equals(Object obj) {
        return obj instanceof BackupSetOptions2;
    }

    public int hashCode() {
        return BackupSetOptions2.class.hashCode();
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
