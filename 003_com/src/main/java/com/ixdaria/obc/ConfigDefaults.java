/*
 * Holds a single constant, DEFAULT_SETTINGS, whose value comes from nextId() when the class is
 * initialized.
 */
package com.ixdaria.obc;

class ConfigDefaults extends ResourceMessages {
    public final static String DEFAULT_SETTINGS = nextId();

    public ConfigDefaults() {
    }
}
