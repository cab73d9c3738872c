/*
 * Passes a child backup process's output and error lines to the owning scheduler's log. On finish,
 * it stops any stopper registered under this listener's toString key, then logs completion.
 */
package com.ixdaria.obcs;

class BackupProcessListener extends ProcessAdapter {
	
	private final BasicBSetScheduler owner;

	BackupProcessListener(BasicBSetScheduler owner) {
		super();
		this.owner = owner;
	}

	public void onOutput(ProcessMessage pMsg) {
		owner.echoOutput(pMsg.toString(), owner.logger);
	}

	public void onError(ProcessMessage pMsg) {
		owner.echoError(pMsg.toString(), owner.logger);
	}

	public void onFinish(ProcessMessage pMsg) {

		Stopper stopper = (Stopper) owner.stoppers.get(this.toString());
		if (stopper != null) {
			stopper.stop();
		}
		
		String fnName = "BasicBSetScheduler.runBackup";
		owner.logInfo("Finished running backup", fnName);
	}
}
