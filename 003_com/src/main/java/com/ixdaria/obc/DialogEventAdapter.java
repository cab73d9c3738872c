/*
 * Log listener tied to one ExchangeBackupJob. Every file event it receives (start, end, skip and
 * error) marks that job as failed through ExchangeBackupJob.setFailed.
 */
package com.ixdaria.obc;

class DialogEventAdapter extends AbstractLogListener
{
	private final ExchangeBackupJob owner;

	DialogEventAdapter(ExchangeBackupJob owner_)
	{
		owner = owner_;
	}

	public final void onFileStart(PayloadEvent e)
	{
		ExchangeBackupJob.setFailed(owner, true);
	} 

	public final void onFileEnd(PayloadEvent e)
	{
		ExchangeBackupJob.setFailed(owner, true);
	} 

	public final void onFileSkip(PayloadEvent e)
	{
		ExchangeBackupJob.setFailed(owner, true);
	} 

	public final void onFileError(PayloadEvent e)
	{
		ExchangeBackupJob.setFailed(owner, true);
	} 
}
