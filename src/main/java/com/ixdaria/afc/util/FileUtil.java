package com.ixdaria.afc.util;

/**
 * The file and path operations under the name its callers use; they are those of FileOps.
 */
public class FileUtil extends FileOps {
}
