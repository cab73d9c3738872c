package com.ixdaria.backup;

/**
 * The owner of a redo log's state and sequence numbers (LogState), as a LogFile holds it.
 */
interface LogStateStore
{
}
