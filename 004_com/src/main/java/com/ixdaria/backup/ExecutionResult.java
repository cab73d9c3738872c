package com.ixdaria.backup;

/**
 * Holds one run's outcome: success flag, duration and any error.
 */
public class ExecutionResult{
	public boolean success = true;
	
	public long duration = 0;
	
	public Exception error = null;
}
