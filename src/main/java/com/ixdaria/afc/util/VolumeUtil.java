package com.ixdaria.afc.util;

/**
 * The file and path helpers under the name these callers use; see FileOps.
 */
public class VolumeUtil extends FileOps {
}
