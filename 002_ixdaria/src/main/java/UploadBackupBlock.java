import com.ixdaria.encryptedio.BackupSetUploader;
import com.ixdaria.obc.core.BackupContext;

import java.io.File;

/**
 * This example shows how to upload a backup block file.
 */
public class UploadBackupBlock extends BackupSetUploader
{
    /**
     * Creates a new instance of this class.
     * @param sInStorageName  the storage name
     * @param sInOwner        the owner
     * @param sInRemoteBackupSetId the remote backup set ID
     * @param sInBackupSetId  the backup set ID
     * @param sInBackupJobName the backup job name
     * @param sInFileName     the file name
     * @param oInSourceFile   the source file
     * @param oInBackupContext  the backup context
     */
    public UploadBackupBlock(String sInStorageName, String sInOwner, String sInRemoteBackupSetId, String sInBackupSetId, String sInBackupJobName, String sInFileName, File oInSourceFile, BackupContext oInBackupContext)
    {
    	// Every argument is passed to BackupSetUploader unchanged and in the same order. This
    	// class adds no behaviour of its own, so all upload logic lives in the superclass.
    	super(sInStorageName, sInOwner, sInRemoteBackupSetId, sInBackupSetId, sInBackupJobName, sInFileName, oInSourceFile, oInBackupContext);
    }
}
