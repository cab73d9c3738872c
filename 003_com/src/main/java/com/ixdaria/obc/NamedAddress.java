/*
 * Name and address pair with getters only. The no-argument constructor fills in the placeholders
 * "Empty-Name" and "Empty-Address", while the two-argument form stores its arguments as given,
 * null included.
 */
package com.ixdaria.obc;

public class NamedAddress {
    private String name;
    private String address;

    public NamedAddress() {
        name = "";
        address = "";
        name = "Empty-Name";
        address = "Empty-Address";
    }

    public NamedAddress(String name, String address) {
        this.name = "";
        this.address = "";
        this.name = name;
        this.address = address;
    }

    public final String getName() {
        return name;
    }

    public final String getAddress() {
        return address;
    }
}
