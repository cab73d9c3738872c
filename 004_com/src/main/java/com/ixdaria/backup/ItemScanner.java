/*
 * Starts a SearchThread over a base path and, in a polling loop, hands batches of found
 * directories and files to a ScanListener. run calls scanLoop, which launches the thread through
 * startWorker and then each cycle waits on the Throttle, collects the thread's current results
 * into a reused list, reports them and waits again. The loop ends once stopped is set, either by
 * stop() or when the search thread reports it is finished. Item names are Base64-encoded from
 * UTF-8, and files are marked updated unless DeltaChecker finds them unchanged.
 */
package com.ixdaria.backup;

import com.ixdaria.encryptedio.Base64Codec;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

public class ItemScanner implements Runnable {
   
    private String basePath;

    private SearchThread scanThread;

    private Throttle throttle;

    /**
     * Ends both the polling loop and the result walks in collectItems.
     */
    private boolean stopped = false;

    private SearchSource source;

    private ScanListener reporter;

    private ClientSession session;

    public ItemScanner(ClientSession session, SearchSource source,
            String xplodeString, ScanListener reporter) {
        this.basePath = xplodeString;
        this.session = session;
        this.source = source;
        this.reporter = reporter;
    }

    public final void run() {
        scanLoop();
    }

    public final void scanLoop() {
        try {
            if (startWorker(source)) {
                throttle = new Throttle();
                ArrayList itemList = new ArrayList();

                while (!stopped) {
                    throttle.await(5000);
                    // The same list object is reported every cycle, so a listener that keeps it
                    // sees it cleared on the next cycle.
                    itemList.clear();
                    try {
                        collectItems(itemList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A failed collection is only printed, and the listener still gets this
                    // cycle's batch, partial or empty.
                    reporter.itemsFound(itemList);
                    throttle.await(10000);
                }
                // Sent once the loop ends, whether stop() was called or the search finished.
                reporter.scanFinished("");
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    public final boolean startWorker(SearchSource s) {
        // Clearing stopped lets a new worker run after an earlier stop; the method always returns
        // true.
        if (stopped) stopped = false;

        scanThread = new SearchThread(session, s, basePath, reporter);

        scanThread.start();

        return true;
    }

    public final void collectItems(ArrayList itemList) throws BackupException,
            ConfigException, UnsupportedEncodingException {
        SearchJob search = scanThread.getSearchJob();
        SearchResults dirs = scanThread.getDirSearch();
        SearchResults files = scanThread.getFileSearch();

        try {
            if (dirs != null) {
                Iterator iter = dirs.iterator();
                
                while (iter.hasNext()) {
                    // Returning here leaves the batch partial, while the finally block still
                    // releases the search handles.
                    if (stopped) return;
                    DirEntry p = (DirEntry) iter.next();
                    BackupFile item = p.getFile();
                    String value = item.getName();
                    
                    if (StringUtil.hasValue(value)) {
                        item.setName(encodeName(value));
                    }
                    value = item.getStartTime();
                    
                    if (StringUtil.hasValue(value)) {
                        item.setStartTime(value);
                    }
                    value = item.getEndTime();
                    
                    if (StringUtil.hasValue(value)) {
                        item.setEndTime(value);
                    }
                    value = item.getModifiedTime();
                    
                    if (StringUtil.hasValue(value)) {
                        item.setModifiedTime(value);
                    }
                    
                    // Directories are always marked updated.
                    item.setUpdated(true);
                    
                    itemList.add(item);
                }
            }
            
            if (files != null) {
                Iterator iter = files.iterator();
                int count = 0;
                while (iter.hasNext()) {
                    if (stopped) return;
                    FileEntry p = (FileEntry) iter.next();
                    BackupFile item = p.getFile();
                    String value = item.getName();
                    
                    if (StringUtil.hasValue(value)) {
                        item.setName(encodeName(value));
                    }
                    value = item.getStartTime();
                    
                    if (StringUtil.hasValue(value)) {
                        item.setStartTime(value);
                    }
                    value = item.getEndTime();
                    
                    if (StringUtil.hasValue(value)) {
                        item.setEndTime(value);
                    }
                    value = item.getModifiedTime();
                    
                    if (StringUtil.hasValue(value)) {
                        item.setModifiedTime(value);
                    }
                    
                    // Files are marked updated unless DeltaChecker finds them unchanged for this
                    // base path and the search job's path.
                    boolean b = DeltaChecker.isUnchanged(basePath, search.getPath(), item);
                    item.setUpdated(!b);
                    
                    itemList.add(item);
                }
            }
            
            // The batch gathered in this cycle is still reported before the loop ends.
            if (scanThread.isFinished()) stopped = true;
        } finally {
            // Handles are released after every cycle, including after an early return or an
            // exception.
            scanThread.releaseSearchHandles();
        }
    }

    public final void stop() {
        scanThread.interrupt();
        stopped = true;
        throttle.release();
    }
    
    private static final String encodeName(String value) throws UnsupportedEncodingException {
        // A null name becomes an empty string; otherwise the UTF-8 bytes are Base64-encoded.
        if (value == null) return "";
        
        return Base64Codec.encode(value.getBytes("UTF8"));
    }
}
