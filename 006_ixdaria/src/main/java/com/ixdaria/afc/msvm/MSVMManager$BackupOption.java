package com.ixdaria.afc.msvm;

public abstract class MSVMManager$BackupOption
{
	public abstract boolean isInterrupted();
	
	public abstract boolean isComponentSelected(String pWriterName, String pComponentName);
	
	public abstract void addBackupPath(String pWriterName, String pComponentName, String pPath);
	
	public abstract void addRestorePath(String pWriterName, String pComponentName, String pPath);
	
	/**
	 * Never interrupted and selects no component. It discards every backup and restore path
	 * reported to it.
	 */
	public static MSVMManager$BackupOption getDefault()
	{
		return new MSVMManager$BackupOption()
		{
			public boolean isInterrupted()
			{
				return false;
			}
			
			public boolean isComponentSelected(String pWriterName, String pComponentName)
			{
				return false;
			}
			
			public void addBackupPath(String pWriterName, String pComponentName, String pPath)
			{
			}
			
			public void addRestorePath(String pWriterName, String pComponentName, String pPath)
			{
			}
		};
	}
}
