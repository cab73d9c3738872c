/*
 * Holds the current BackupContext in one static field for the whole process, and derives
 * edition-specific resource names from it.
 */
package com.ixdaria.obc;

public class ServerMode {
    private static BackupContext current = null;

    public static final BackupContext getContext() {
        return current;
    }

    public static final void setContext(BackupContext currentContext) {
        current = currentContext;
    }

    /**
     * Null or empty names are returned unchanged. With no context isObm is false, so "x" becomes
     * "acb.x".
     */
    public static final String addPrefix(String metadataName) {
        if (metadataName == null || "".equals(metadataName))
            return metadataName;

        String prefix = isObm() ? "obm." : "acb.";
        return new StringBuffer().append(prefix).append(metadataName).toString();
    }

    /**
     * The resource path of an edition's image: "x.png" becomes "images/obm.x.png" or
     * "images/acb.x.png".
     */
    public static final String getImageName(String imageName) {
        return "images/" + addPrefix(imageName);
    }

    /**
     * Returns false until a context has been set.
     */
    public static final boolean isObm() {
        return current != null ? current.isObm() : false;
    }
}
