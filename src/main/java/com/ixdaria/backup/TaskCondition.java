package com.ixdaria.backup;

/**
 * The condition a ChainedTask checks after its first task: when it is not met, the fallback task
 * runs.
 */
interface TaskCondition
{
	boolean isMet();
}
