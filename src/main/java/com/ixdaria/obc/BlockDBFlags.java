package com.ixdaria.obc;

/**
 * The block database's debug switches (see DebugFlags) under the name the table classes use.
 */
public interface BlockDBFlags extends DebugFlags
{
}
