/*
 * Builds a LatestNameReport on a separate thread, sending its text as UTF-8 into a PipeStream. The
 * constructor stores every report setting, and run() reads them only once. run() first stores the
 * finished report on the owning NameReportTask, then calls finish() on the owner's monitor. If
 * building the report fails, run() records the error on the owner and still finishes the monitor.
 * In both cases the writer is closed at the end.
 */
package com.ixdaria.vmhost;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * <p>Writes the name report on its own thread.</p>
 */
class ThreadedWriteTask implements Runnable
{
	/**
	 * This is the pipe the report text is written into. run() closes it when it closes its writer.
	 */
	private final PipeStream outputStream;
    
    private final BackupSetBasic session;
    
    private final String name;
    
    private final String description;
    
    private final String locale;
    
    private final String charset;
    
    private final List includeList;
    
    private final List excludeList;
    
    private final NameFilter filter;
    
    private final boolean isColumn1Selected;
    
    private final boolean isColumn2Selected;
    
    private final boolean isColumn3Selected;
    
    private final boolean isColumn4Selected;
    
    private final boolean includePathInPathLength;
    
    private final File copyLocation;
    
    private final NameReportTask owner;
    
    /**
     * The arguments match LatestNameReport's constructor except for the writer, which run() builds
     * around the pipe.
     */
    ThreadedWriteTask(NameReportTask pOwner, PipeStream pOutputStream, BackupSetBasic pSession,
                      String pName, String pDescription, 
                      String pLocale, String pCharset, 
                      List pIncludeList, List pExcludeList, 
                      NameFilter pFilter, boolean pColumn1Selected, 
                      boolean pColumn2Selected, boolean pColumn3Selected, 
                      boolean pColumn4Selected, boolean pIncludePathInPathLength, 
                      File pCopyLocation)
	{
		owner = pOwner;
        
        outputStream = pOutputStream;
        
        session = pSession;
        
        name = pName;
        
        description = pDescription;
        
        locale = pLocale;
        
        charset = pCharset;
        
        includeList = pIncludeList;
        
        excludeList = pExcludeList;
        
        filter = pFilter;
        
        isColumn1Selected = pColumn1Selected;
        
        isColumn2Selected = pColumn2Selected;
        
        isColumn3Selected = pColumn3Selected;
        
        isColumn4Selected = pColumn4Selected;
        
        includePathInPathLength = pIncludePathInPathLength;
        
        copyLocation = pCopyLocation;
	}
    
    public void run()
    {
		try
		{
			// The pipe is always encoded as UTF-8. The charset field is passed to the report on
			// its own and does not change this encoding.
			Writer writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
			
			try
			{
				// setReport has to run before finish(), so the report is already stored on the
				// owner when the monitor is finished.
				NameReportTask.setReport(
					owner,
					new LatestNameReport(
						owner, session, name, description, locale, charset, writer, includeList, excludeList, filter, isColumn1Selected, 
						isColumn2Selected, isColumn3Selected, isColumn4Selected, includePathInPathLength, copyLocation
					)
				);

				// finish() is reached here only after the report was built and stored; any failure
				// before it skips this call and finishes the monitor in the catch below.
				NameReportTask.getMonitor(owner).finish();
			}
			catch (Throwable ex)
			{
				// Failures while building the report are printed and stored on the owner, the
				// monitor is finished, and the writer is still closed.
				ex.printStackTrace();
				NameReportTask.setError(owner, ex);
				NameReportTask.getMonitor(owner).finish();
			}
			finally
			{
				// Closing the BufferedWriter first flushes its buffered text and then closes the
				// PipeStream under it. This runs whether the report succeeded or failed.
				writer.close();
			}
		}
		catch (Throwable ex)
		{
			// This catches failures from creating or closing the writer. It only records the error
			// on the owner and does not call the monitor.
			NameReportTask.setError(owner, ex);
		}
    }
}
