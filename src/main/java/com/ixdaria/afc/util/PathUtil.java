package com.ixdaria.afc.util;

/**
 * The file and path operations under the name its callers use; they are those of FileOps.
 */
public class PathUtil extends FileOps {
    /** The type of the root node of a machine's image, beside SHADOW_PROTECT_NODE_MACHINE. */
    public static final String ROOT_NODE_TYPE = "SHADOW_PROTECT_NODE_ROOT";
}
