/*
 * Restores virtual machine backup items. It runs its own loop only when di is empty and otherwise
 * leaves the work to RestoreFilesCmd. In that standalone mode, restoreFiles pulls items from a
 * FileSetTreeDownloader through nextVmItem. A SERVER_TYPE item records the server type and makes
 * finishJob restore components.xml and writers.xml into the job's temp dir. A VM_TYPE item starts
 * one VM, and the items that follow it are restored only when the helper's restore map for that VM
 * lists their path. processedKeys remembers handled server types and VM ids so each is done once,
 * and both XML files are deleted when the loop ends.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.vmware.VMwareLoadNativeLibraryException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import lombok.SneakyThrows;

import org.xml.sax.SAXException;

public class VmRestoreCmd extends RestoreFilesCmd
{
    /**
     * Created only in standalone mode and null otherwise.
     */
    protected MSVMBackupHelper vmHelper = null;

    protected File componentsFile;

    protected File writersFile;

    private boolean standalone = false;

    /**
     * One map holds both handled server types and normalized VM paths; the values are empty
     * placeholders.
     */
    private HashMap processedKeys = new HashMap();

    /**
     * Set from each SERVER_TYPE item. It is passed to the helper when config paths and restore
     * maps are looked up.
     */
    private String serverType = "";

    public VmRestoreCmd(AppContext a, BackupSetConfig job, String es, String di, ExecutionContext ec, ProgressListener p) throws MSVMExpt
    {
        this(a, job, es, di, ec, "", p);
    }
    
    public VmRestoreCmd(AppContext a, BackupSetConfig job, String es, String di, ExecutionContext ec, String sourcePrefix, ProgressListener p) throws MSVMExpt
    {
        super(a, job, es, di, ec, p);

        // restore VM backup set
        if ("".equals(di)) 
        {
            // An empty di selects standalone mode. Any other value leaves these fields unset and
            // the superclass in charge of the restore.
            standalone = true;
            vmHelper = new MSVMBackupHelper(job, p);

            // check config xml of VM
            componentsFile = new File(job.getTempDir(), "components.xml");
            writersFile = new File(job.getTempDir(), "writers.xml");

            // finishJob restores both config files into this directory, so it is created here if
            // missing.
            if (!job.getTempDir().exists())
            {
                FileOps.createDir(job.getTempDir());
            }
        }
    }
	/**
	 * 
	 * @param downloader FileSetTreeDownloader 
	 * @param cdir String 
	 * @param list Collection
	 * @throws MSExMessageExpt
	 * @throws MSVMExpt
	 * @throws VMwareLoadNativeLibraryException
	 * @throws BackupSetException2
	 * @throws HypervisorException	 
	***/    
    protected void restoreFiles(FileSetTreeDownloader downloader, String cdir, Collection list) throws MSExMessageExpt, MSVMExpt,VMwareLoadNativeLibraryException, BackupSetException2, HypervisorException
    {
        if (!standalone)
        {
            super.restoreFiles(downloader, cdir, list);
        }
        else
        {	
	    	// When the job's config has a crypto setting, its pass phrase becomes the restore key;
	    	// otherwise the key is left unchanged.
	    	Crypto crypto = job.config.getCrypto();
	    	if(crypto != null)
	    	{
	    		String passPhrase = crypto.getPassPhrase();
	    		job.restoreSettings.setEncryptionKey(passPhrase);
	    	}
	    	
            // The job is marked started at stage 2 before the interruption check, so an
            // interrupted job still shows as started.
            job.started = true;
            job.stage = 2;

            if (job.interrupted)
            {
                throw new BackupSetException2(resources.getMessage("USER_INTERRUPTED"));
            }

            try
            {
	            // The first call passes no map, so items before the first VM_TYPE item are not
	            // restored. SERVER_TYPE items still trigger finishJob.
	            BackupInfo info = nextVmItem(downloader, null);
	
	            while (!job.interrupted && info != null)
	            {
	                String id = FileOps.normalize(info.getPath());
	
	                // A VM id already seen is skipped, and the next item is fetched instead.
	                if (!processedKeys.containsKey(id))
	                {
	                    processedKeys.put(id, "");
	
	                    String name = info.getName();
	
	                    String subject = resources.getMessage("BS_GENERAL_MSG", resources.getMessage("RS_RESTORE_VM"), "\""+name+"\"");
	
	                    job.progress.setMessage(subject);
	                    job.progress.log(subject, "", 0);
	
	                    // The map is keyed by server-side path and built from the two config
	                    // files, which finishJob restores for the current server type.
	                    HashMap list2 = vmHelper.getRestoreMap(serverType, componentsFile.getAbsolutePath(), writersFile.getAbsolutePath(), id);
	                    try
	                    {
	                        // Restores the current VM's items that appear in list2. It returns at
	                        // the next VM_TYPE item, or null, which the outer loop handles next.
	                        info = nextVmItem(downloader, list2);
	
	                        // Polls every 500 ms until no files are pending, so the completion
	                        // message follows the actual downloads.
	                        while (!job.interrupted && job.pendingFiles.getCount() > 0)
	                        {
	                            new Sleeper().sleep(500L);
	                        }
	
	                        String subjectDone = resources.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", subject, resources.getMessage("BS_COMPLETE"));
	                        job.progress.setMessage(subjectDone);
	                        job.progress.log(subjectDone, "", 0);
	                    }
	                    finally
	                    {
	                        // The helper is cleaned up after each VM, even when restoring it
	                        // fails.
	                        vmHelper.cleanup();
	                    }
	                }
	                else
	                {
	                    info = nextVmItem(downloader, null);
	                }
	            }
            }
            finally
            {
	            // Both config files are removed whether the loop ends normally or by an exception.
	            FileOps.delete(componentsFile);
	            FileOps.delete(writersFile);
            }
        }
    }

	/**
	 * Get VM config file from target
	 * @return void	
	***/
    @SneakyThrows
    private void finishJob()
    {
        // Returns at once for a server type already in processedKeys, so the config files are
        // fetched once per server type.
        if (processedKeys.containsKey(serverType))
        {
            return;
        }
        String restoreFrom = vmHelper.getConfigFilePath(serverType, "components.xml");
        String restoreFrom1 = vmHelper.getConfigFilePath(serverType, "writers.xml");

        String subject = resources.getMessage("RS_GET_CONFIG_XML") + " [" + serverType + "]";

        job.progress.setMessage(subject);
        job.progress.log(subject, "", 0);

        // Each config file is listed on the server and restored to its local file. A null listing
        // throws an Exception, which SneakyThrows lets escape without a throws clause.
        BackupInfo info2 = listVmFiles(restoreFrom);

        if (info2 != null)
        {
            createRestoreItem(info2, componentsFile, "", null, null).run();
        }
        else
        {
            throw new Exception("Fail to get " + restoreFrom);
        }

        info2 = listVmFiles(restoreFrom1);

        if (info2 != null)
        {
            createRestoreItem(info2, writersFile, "", null, null).run();
        }
        else
        {
            throw new Exception("Fail to get " + restoreFrom1);
        }

        // Waits for both pending downloads before logging completion.
        while (!job.interrupted && job.pendingFiles.getCount() > 0)
        {
            new Sleeper().sleep(500L);
        }

        String subjectDone = resources.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", subject, resources.getMessage("BS_COMPLETE"));
        job.progress.setMessage(subjectDone);
        job.progress.log(subjectDone, "", 0);

        // The type is recorded only after both files succeed, so after a failure the files are
        // fetched again when the type appears again.
        processedKeys.put(serverType, "");
    }

	/**
	 * @param downloader FileSetTreeDownloader
	 * @param list HashMap filelist
	 * @throws MSExMessageExpt
	 * @throws BackupSetException2
	 * @return BackupInfo backupInfo	 
	***/	
    private BackupInfo nextVmItem(FileSetTreeDownloader downloader, HashMap list) throws MSExMessageExpt, BackupSetException2
    {
        while (true)
        {
            // Returns null only once the downloader has finished and holds no more items. Before
            // that, an empty poll sleeps 500 ms and tries again.
            if (downloader.isFinished() && downloader.isEmpty())
            {
                return null;
            }
            BackupInfo info = downloader.poll();
            if (info == null)
            {
                new Sleeper().sleep(500L);
                continue;
            }
            // SERVER_TYPE items carry the type in their path and are handled here; they are never
            // returned.
            if ("SERVER_TYPE".equals(info.getType()))
            {
                serverType = info.getPath();

                finishJob();
            }
            else
            {
                if ("VM_TYPE".equals(info.getType()))
                    return info;
                // Without a map, or when the path is not in it, the item is dropped. A matching
                // entry gives the local file and sub path, and the restore item's run method is
                // called directly.
                if (list != null)
                {
                    RestoreEntry entry = (RestoreEntry) list.get(info.getPath());
                    if (entry != null)
                    {
                        String path = entry.getPath();
                        createRestoreItem(info, new File(path), entry.getSubPath(), null, null).run();
                    }
                }
            }
        }
    }
	/**
	 * @param path String
	 * @throws BackupSetException2
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @return BackupInfo backupInfo		
	***/
    protected BackupInfo listVmFiles(String path) throws BackupSetException2, IOException, InterruptedException, ParserConfigurationException, SAXException
    {
        // Passes job.config's backup job id, the path and the literal F into getFileTreeInfo's
        // backupSetId, backupJobId and filePath positions, in that order.
        return RestoreListCmd.getFileTreeInfo(job.context, job.config, job.config.getBackupJobId(), path, "F");
    }    
}
