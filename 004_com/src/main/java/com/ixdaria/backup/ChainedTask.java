/*
 * Runs the primary task, then runs the fallback only when the condition reports unmet after the
 * primary has finished.
 */
package com.ixdaria.backup;

class ChainedTask implements Runnable {
	private final BackupTask primary, fallback;
	private final TaskCondition condition; // checked after the primary task has run

	ChainedTask(BackupTask primary, TaskCondition condition, BackupTask fallback){
		this.primary = primary;
		this.condition = condition;
		this.fallback = fallback;
	}
	public final void run(){
		primary.run();
		if(!condition.isMet()) fallback.run();
	}
}
