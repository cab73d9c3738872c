package com.ixdaria.obcs;

/**
 * The operating system flags (isWindows, isUnix, isNetWare ...) under the name the schedulers use.
 */
public class Platform extends com.ixdaria.backup.PlatformFlags
{
}
