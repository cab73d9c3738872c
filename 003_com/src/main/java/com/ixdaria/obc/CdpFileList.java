/*
 * Keeps a persistent, doubly linked chain of records in a BlockDB keyed by composite key strings,
 * with a fixed "ROOT_KEY" entry whose start key names the newest record and whose end key names
 * the first one. Once open has run, addKey links each new record after the current last one;
 * before that, records go to the subclass through addKeyWhenClosed, and sync calls go to
 * onClosedSync. Each public instance method is synchronized on the instance, so the chain is
 * updated one record at a time.
 */
package com.ixdaria.obc;

import java.io.File;
import java.util.Iterator;

public abstract class CdpFileList
{

    /**
     * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so callers such as
     * open need no try block.
     */
    static final Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }


    public CdpFileList()
    {
        initialized = false;
        operationCount = 0;
    }

    public final synchronized void open(File file, String s)
    {
        // The key and value classes are resolved once and cached in the static fields; the
        // remaining arguments are store settings passed through unchanged.
        store = new BlockDB(null, file, s, keyClass != null ? keyClass : (keyClass = loadClass("com.ixdaria.obc.fo")),
                valueClass != null ? valueClass : (valueClass = loadClass("com.ixdaria.obc.jq")), false, true, "rw", 128, 128, (short)64, 18, (byte)7, 8, 8, 100000, 10000);
        fo simplekey = new fo("ROOT_KEY");
        // The root entry is created only when absent, so reopening an existing file keeps its
        // chain.
        if (!store.containsKey(simplekey))
        {
            store.put(new fo("ROOT_KEY"), new jq());
        }
        // The flag is set only after the root exists, so addKey never runs against a store without
        // a root.
        initialized = true;
    }

    public final synchronized void addKey(jq record) {
        String fileKey;
        String fileKey2;
        jq backupfilerecord;
        jq backupfilerecord2;
        if (initialized) {
            operationCount++;
            // The mask keeps the low 12 bits: at count 4096 it gives 0 and the store is compacted,
            // while at 4097 it gives 1 and nothing happens.
            if ((operationCount & 0xfff) == 0)
            {
                store.compact();
            }
            fileKey = record.getCompositeKey();

            fo simplekey0 = new fo(fileKey);
            if (debug)
                System.out.println(new StringBuffer().append("Add Key ").append(fileKey).toString());

            if(store.containsKey(simplekey0)) {
                // an existing entry takes the new record but keeps its links in the list
                Iterator backupfilerecordIt = store.seekIterator(simplekey0);
                while (backupfilerecordIt.hasNext()) {
                    backupfilerecord2 = (jq) backupfilerecordIt.next();
                    // Links are copied from the stored record into the incoming one before
                    // copyFrom, so overwriting the stored record keeps its place in the chain.
                    record.setStartKey(backupfilerecord2.getStartKey());
                    record.setEndKey(backupfilerecord2.getEndKey());
                    backupfilerecord2.copyFrom(record);
                    store.replace(backupfilerecord2, backupfilerecord2);
                }

            }

            else{
                backupfilerecord = (jq) store.seekIterator(new fo("ROOT_KEY")).next(); //backupfilerecord points to root.

                fileKey2 = backupfilerecord.getStartKey(); //fileKey2 is ROOT_KEY if empty.

                if (debug)
                    System.out.println(new StringBuffer().append("The last Key: ").append(fileKey2).toString());

                // A root start key still equal to "ROOT_KEY" is treated as an empty chain, so the
                // new record also becomes the first, which is the root's end key.
                if("ROOT_KEY".equals(fileKey2)) {
                    if (debug)
                        System.out.println("queue is empty just add to root");
                    backupfilerecord.setEndKey(fileKey);

                } else {
                    if (debug)
                        System.out.println("get the last key valus");
                    backupfilerecord2 = (jq) store.seekIterator(new fo(fileKey2)).next(); // searching the last file.
                    if (debug)
                        System.out.println(new StringBuffer().append("the last key value is :").append(backupfilerecord2.getCompositeKey()).toString());
                    // The new record's start key points back to the old last record, and that
                    // record's end key points forward to the new one.
                    record.setStartKey(fileKey2);
                    backupfilerecord2.setEndKey(fileKey);
                    store.replace(backupfilerecord2, backupfilerecord2);
                }
                if (debug)
                    System.out.println("set to root as the last key");
                // The root now names the new record as last, so the next addKey links after it.
                backupfilerecord.setStartKey(fileKey);
                store.replace(backupfilerecord, backupfilerecord);
                store.put(simplekey0, record);
            }
        }
        else {
            addKeyWhenClosed(record);
        }
    }

    protected abstract void addKeyWhenClosed(jq record);

    protected abstract void onClosedSync();

    public final synchronized void closeStore()
    {
        if (initialized && store != null)
        {
            store.compact();
            store.sync();
        }
    }

    public final synchronized void flush()
    {
        if (initialized)
        {
            store.compact();
        }
    }

    /**
     * Here sync flushes the store, while flush above compacts it; closeStore does both, compacting
     * before syncing.
     */
    public final synchronized void sync()
    {
        if (initialized)
        {
            if (store != null)
            {
                store.flush();
            }
        } else
        {
            onClosedSync();
        }
    }

    static final boolean isInitialized(CdpFileList list)
    {
        return list.initialized;
    }

    static final boolean isDebug()
    {
        return debug;
    }

    /**
     * Pre-increment, so the caller gets the updated count, which is the value addKey tests against
     * the mask.
     */
    static final int incrementOperationCount(CdpFileList list)
    {
        return ++list.operationCount;
    }

    static final BlockDB getStore(CdpFileList list)
    {
        return list.store;
    }

    private BlockDB store;
    private boolean initialized;
    private int operationCount;
    private static final String debugProperty;
    private static final boolean debug;
    static Class keyClass;
    static Class valueClass;

    static
    {
        // Debug output is on only when this system property equals "true", ignoring case; it is
        // read once, when the class loads.
        debugProperty = System.getProperty("com.ixdaria.obc.core.bset.file.cdp.CDPFileList.debug");
        debug = "true".equalsIgnoreCase(debugProperty);
    }
}
