package com.ixdaria.obc.core;

/**
 * The debug switches and output of ObcLog under the name some 002 and 019 classes use.
 */
public class Debug extends ObcLog
{
}
