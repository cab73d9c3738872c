package com.ixdaria.obc.core;

/**
 * The debug output of ObcLog under the name some 002 classes use.
 */
public class BLog extends ObcLog
{
}
