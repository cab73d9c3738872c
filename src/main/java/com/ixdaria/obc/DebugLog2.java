package com.ixdaria.obc;

/**
 * The debug output of IdMapping under the name these callers use.
 */
public class DebugLog2 extends IdMapping
{
}
