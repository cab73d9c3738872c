/*
 * Process-wide VDDK switches read once from system properties when the class loads. Each flag is
 * true only when its value is true in any letter case, and confPath is null when unset.
 */
package com.ixdaria.afc.vmware.vddk;

public class VddkSettings
{
    public static final boolean disabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.vmware.vddk.disable"));
    public static final boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.vmware.vddk.debug"));
    public static final String confPath = System.getProperty("com.ixdaria.afc.vmware.vddk.conf");    // VDDK config file
    public static final boolean staging = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.vmware.vddk.staging"));
}
