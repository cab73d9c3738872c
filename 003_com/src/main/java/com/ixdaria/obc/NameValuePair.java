package com.ixdaria.obc;

/**
 * Class for storing a pair representing a variable name and its value.
 */
public class NameValuePair {
    private String name;
    private String value;

    /**
     * Both values are stored as given, null included.
     */
    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Return variable name.
     */
    public final String getName() {
        return name;
    }
}
