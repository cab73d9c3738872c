/*
 * Builds a name report for an owning NameReportTask that is aimed at the newest backup job. The
 * constructor hands every report setting, plus two fixed true flags, to NameReport. getTargetJob
 * lists the set's jobs, skips "Current", and returns the greatest remaining name.
 */
package com.ixdaria.vmhost;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

class LatestNameReport extends NameReport
{
	private final NameReportTask outer;
	
    public LatestNameReport(NameReportTask pOwner, BackupSetBasic pSession,
                            String pName, String pDescription, 
                            String pLocale, String pCharset, 
                            Writer pWriter, List pIncludeList, 
                            List pExcludeList, NameFilter pFilter, 
                            boolean pColumn1Selected, boolean pColumn2Selected, 
                            boolean pColumn3Selected, boolean pColumn4Selected, 
                            boolean pIncludePathInPathLength, File pCopyLocation) 
	{
		super(
			pSession, pName, pDescription, pLocale, pCharset, pWriter, pIncludeList, pExcludeList, pFilter, 
			pColumn1Selected, pColumn2Selected, pColumn3Selected, pColumn4Selected, pIncludePathInPathLength, pCopyLocation, true, true
		);
		
	    outer = pOwner;
	}
    
    /**
     * Returns the latest backup job of the backup set, skipping "Current".
     */
    protected String getTargetJob()
    {
        // Starting from "" means any non-empty job name wins its first comparison, so if "Current"
        // is the only job listed, or none are, the result stays "".
        String lsLatestJob = "";
        
        try
        {
            Iterator lIterator = BackupSetBasic.listBackupJobs((BackupJobFilter) null, backupJob, basePath).iterator();
            
            for (String lsJob = null; lIterator.hasNext(); )
            {
                lsJob = (String) lIterator.next();
                
	            if ("Current".equals(lsJob))
	            {
	                continue;
	            }
	            
                // compareTo orders names by character, not by number: for "job10", "Current" and
                // "job9" the result is "job9", because '9' sorts after '1'.
                if (lsJob.compareTo(lsLatestJob) > 0)
                {
                    lsLatestJob = lsJob;
                }
            }
        }
        catch (IOException ex)
        {
            // The IOException is wrapped in an unchecked exception because getTargetJob declares
            // no checked exceptions.
            throw new RuntimeException("Unable to list backup jobs", ex);
        }
        
        // This is the greatest name listed, or empty.
        return lsLatestJob;
    }
}
