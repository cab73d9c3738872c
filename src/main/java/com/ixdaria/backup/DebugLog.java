package com.ixdaria.backup;

/**
 * The debug output of Log under the name these callers use.
 */
public class DebugLog extends Log
{
}
