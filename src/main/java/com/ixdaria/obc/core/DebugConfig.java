package com.ixdaria.obc.core;

/**
 * The debug switches of ObcLog under the name SshExecutor uses.
 */
public class DebugConfig extends ObcLog
{
}
