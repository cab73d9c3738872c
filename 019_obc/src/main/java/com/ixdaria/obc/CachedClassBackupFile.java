package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

/**
 * Adds five lazily resolved class references to the backup file base and registers
 * ProductConstants.fileBackupKey with ClassRegistry on every construction. Each getter loads its
 * class through loadClass on the first call and keeps it in a static field shared by all
 * instances. getIndex returns -1 for any input.
 */
public class CachedClassBackupFile extends com.ixdaria.obc.core.bset.file.BackupFileBase
{
	static Class cachedClass1;
	
	static Class cachedClass2;
	
	static Class cachedClass3;
	
	static Class cachedClass4;
	
	static Class cachedClass5;
	
	public CachedClassBackupFile(BackupSetEvent bkReporter, BackupParams params, String fileName, 
			BackupOptions backupOptions, BackupContext context, com.ixdaria.obc.core.BackupContext contextNew, String bsetPath)
	{
		super(bkReporter, params,fileName, backupOptions, context, contextNew, bsetPath);
		ClassRegistry.register(ProductConstants.fileBackupKey);
	}
	
	public Class getCachedClass1()
	{
		return (cachedClass1 == null) 
				? (cachedClass1 = loadClass("")) 
				: cachedClass1;
	}	

	public Class getCachedClass2()
	{
		return (cachedClass2 == null) 
				? (cachedClass2 = loadClass("")) 
				: cachedClass2;
	}

	public Class getCachedClass3()
	{
		return (cachedClass3 == null) 
				? (cachedClass3 = loadClass("")) 
				: cachedClass3;
	}

	public Class getCachedClass4()
	{
		return (cachedClass4 == null) 
				? (cachedClass4 = loadClass("")) 
				: cachedClass4;
	}
	
	public Class getCachedClass5()
	{
		return (cachedClass5 == null) 
				? (cachedClass5 = loadClass("")) 
				: cachedClass5;
	}
	
	protected int getIndex(String s)
	{
		return -1;
	}
	
	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that carries
	 * the original as its cause, so the getters need no throws clause.
	 */
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException cfe)
		{
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cfe);
		}
	}
}
