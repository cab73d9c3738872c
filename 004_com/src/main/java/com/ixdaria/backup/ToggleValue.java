/*
 * Pairs an on/off flag with a string value and starts out disabled with an empty string. equals
 * and hashCode both use the two fields, and clone makes a new instance holding the same two
 * values.
 */
package com.ixdaria.backup;

public class ToggleValue {
    private boolean enabled = false;
    private String value = "";

    public ToggleValue() {
    }

    public ToggleValue(boolean enabled, String value) {
        this.enabled = enabled;
        this.value = value;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean value) {
        this.enabled = value;
    }

    public final String getValue() {
        return this.value;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    public final Object clone() {
        return new ToggleValue(enabled, value);
    }

    public final boolean equals(Object obj) {
        if ((obj == null) || (!(obj instanceof ToggleValue))) {
            return false;
        }
        ToggleValue v = (ToggleValue) obj;

        // The strings are compared by content, so two distinct toggles with equal flags and equal
        // text are equal.
        return (enabled == v.isEnabled()) && (value.equals(v.getValue()));
    }

    /**
     * The flag adds 31 or 0 to the value's hash, so objects that are equal under equals get the
     * same hash.
     */
    public final int hashCode() {
        return 31 * (enabled ? 1 : 0) + (value == null ? 0 : value.hashCode());
    }
}
