package com.ixdaria.backup;

/**
 * Listens to the job while a GuiRestorer saves a file: a stop of the restore cancels the file
 * being saved.
 */
class RestoreProgressHandler extends BackupEventAdapter
{
	private final GuiRestorer owner;

	RestoreProgressHandler(GuiRestorer owner)
	{
		this.owner = owner;
	}

	public void onRestoreAborted(ValueEvent evt)
	{
		owner.cancelled = true;
	}
}
