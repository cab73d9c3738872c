/*
 * Keeps a persistent queue of oX entries in a BerkeleyIndexDatabase, linked by path strings
 * through each entry's previous and next keys. A sentinel stored under ROOT_KEY holds the tail in
 * its previous key and the head in its next key. addKey appends by rewriting the old tail, the
 * sentinel and the new entry. open must run before addKey or isEmpty, and it always writes a new
 * sentinel, replacing any already stored under ROOT_KEY.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.backup.BerkeleyIndexDatabase;
import com.ixdaria.backup.dN;
import com.ixdaria.backup.oX;

import java.io.File;

public abstract class BackupFileList
{

	private static final String debugProperty = System.getProperty("com.ixdaria.obc.core.bset.file.BackupFileList.debug");

	/**
	 * Read once when the class loads; only the value true, in any letter case, turns on the
	 * console tracing in addKey.
	 */
	private static final boolean debugEnabled = debugProperty != null && debugProperty.equalsIgnoreCase("true") ? true : false;

	private BerkeleyIndexDatabase table;

	private int changeCount = 0;


	public void open(File f, String name)
	{
		table = new BerkeleyIndexDatabase(
			null,
			f,
			name,
			(keyClass == null ? (keyClass = loadClass("com.ixdaria.backup.dN")) : keyClass),
			(oXClass == null ? (oXClass = loadClass("com.ixdaria.backup.oX")) : oXClass),
			true,
			true,
			"rw",
			268435584,
			128,
			(short)64,
			18,
			(byte)7,
			8,
			8,
			1000,
			999);
			oX ke = new oX();
			table.put(new dN("ROOT_KEY"),ke);
	} // open(File, String)


	public synchronized void addKey(oX ke)
	{
		// Mask 0x0fff flushes the table on every 4096th added key.
		if((++changeCount & 0x0fff) == 0)
			table.flush();
		
		String m = (String)ke.getPath();
		if(debugEnabled)
			System.out.println("Add Key " + m);
        oX r = (oX)table.find(new dN("ROOT_KEY")).next();
       
        String lastkey = r.getPreviousKey();
		if(debugEnabled)
			System.out.println("The last Key: "+ lastkey);
         // A sentinel whose previous key is ROOT_KEY has no tail yet, so the new path becomes the
         // head.
         if("ROOT_KEY".equals(lastkey))
        {
 			if(debugEnabled)
				System.out.println("queue is empty just add to root");
            r.setNextKey(m);
        }else
        {
        	if(debugEnabled)
				System.out.println("get the last key valus");
        	oX lastD = (oX)table.find(new dN(lastkey)).next();
        	if(debugEnabled)
				System.out.println("the last key value is :" + lastD.getPath());
			ke.setPreviousKey(lastkey);//set the previous
			lastD.setNextKey((String)m);
			table.put(lastD,lastD);//update the last one			
        }
		if(debugEnabled)
			System.out.println("set to root as the last key");
        r.setPreviousKey((String)m);
        table.put(r,r);
		// The new entry is stored last, under its own path, so the next append can find it as the
		// tail through dN(lastkey).
		table.put(new dN((String)m), ke);
		
	} // addKey
	
	public synchronized boolean isEmpty(){
		try {
			oX r = (oX)table.find(new dN("ROOT_KEY")).next();
			if(r.getNextKey().equals("ROOT_KEY"))
				return true;
			else
				return false;
		} catch (Exception e) {
			// Any exception, such as one from a failed sentinel lookup, is reported as an empty
			// queue.
			return true;
		} 
	} // isEmpty
	
	public synchronized void flush()
	{
		if(table != null)
		{
			table.delete();
		}
	} // flush
	
	public String toString()
	{
		return table.describe();
	} // toString

	static Class loadClass(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch(ClassNotFoundException classnotfoundexception)
		{
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(classnotfoundexception);
		}
	} // loadClass

	static Class keyClass;
	static Class oXClass;

    static boolean isDebugEnabled()
    {
        return debugEnabled;
    }

    static int incrementChangeCount(BackupFileList list)
    { 
        return ++list.changeCount;
    }

    static BerkeleyIndexDatabase getTable(BackupFileList list)
    { 
        return list.table;
    }

}
