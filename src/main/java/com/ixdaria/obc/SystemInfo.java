package com.ixdaria.obc;

/**
 * The platform facts (see Platform) under the name the backup and restore commands read them.
 */
public class SystemInfo extends Platform
{
}
