package com.ixdaria.obc;

/**
 * The encryption settings node of a backup set: one value that may name local paths or
 * variables (resolved by PathResolver).
 */
public class PolicyFlags implements Cloneable {
    private String value = "";

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof PolicyFlags))
            return false;
        PolicyFlags flags = (PolicyFlags) obj;
        return value == null ? flags.value == null : value.equals(flags.value);
    }

    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
