package com.ixdaria.afc.util;

/**
 * A task that waits for other tasks: it runs after every task it matches has finished.
 */
public interface DependentTask extends Task {
	/** Whether this task must wait for the source task. */
	boolean matches(Task source);

	/** The path the task works on. */
	String getPath();

	/** Called when the task has run. */
	void onFinish();
}
