/*
 * Finishes a virtual machine restore after its files are in place: run removes restored paths
 * other than the VM's physical folder and then registers the VM with the hypervisor, or logs that
 * manual registration is needed when the inventory cannot register. The VM folder and name come
 * from the backup set's properties via VmxConfigParser. accept matches restore, entry, directory
 * and host tasks whose paths lie below this task's path. Failures, including a failed
 * registration, are logged and kept in error.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.DependentTask;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.TaskItem;

import java.util.ArrayList;
import java.util.Map;

public class PostRestoreVMTask implements DependentTask, PostRestoreTask
{
    private final RestoreSession session;
    private BackupSet backupSet;
    private String path;
    private Throwable error;
    /**
     * Paths restored for this VM; every entry except the VM's physical folder is removed by run.
     */
    private ArrayList files;
    private VMHypervisor hypervisor;

    public PostRestoreVMTask( RestoreSession session, BackupSet backupSet, ArrayList files, String path, VMHypervisor hypervisor )
    {
        this.session = session;
        this.backupSet = backupSet;
        this.path = path;
        this.files = files;
        this.hypervisor = hypervisor;
        return;
    }

    public boolean accept( TaskItem item )
    {
        if ( !( item instanceof RestoreFileTask || item instanceof PostRestoreEntryTask || item instanceof PostRestoreDirTask || item instanceof PostRestoreHostTask ) )
        {
            return false;
        }

        String dir = "";
        String itemPath = ( ( DependentTask )item ).getPath();
        dir = itemPath;
        // Only ancestors of the item's path are compared, stopping once an ancestor no longer
        // starts with path, so an item at exactly this path is not accepted.
        while ( ( dir = FileOps.getParent( dir ) ) != null )
        {
            if ( dir.equals( path ) )
            {
                return true;
            }

            if ( !dir.startsWith( path ) || dir.length() < path.length() )
            { // avoid scanning too far
                break;
            }
        }

        return false;
    }

    public void done()
    {
        return;
    }

    public void run()
    {
        if ( backupSet == null )
        {
            return;
        }
        try
        {
            
            if ( !session.cancelled )
            {
                String rootDir = backupSet.getSourcePath();
                String vmxPath = hypervisor.getVmxPath( rootDir );

                // The physical folder and VM name come from the backup set's properties, while
                // vmxPath comes from the hypervisor for the set's source path.
                Map vmProperties = VmxConfigParser.parse( backupSet.getProperties() );
                String tmpVmFolderPhysical = ( String )vmProperties.get( "vmFolderPhysical" );
               
                FileOps.checkPath( vmxPath );
                String tmpVMFolderName = FileOps.getFolderName( tmpVmFolderPhysical );
                // The physical folder path is made to end with its folder name, appending it when
                // it is not already the suffix, before it is compared with the restored paths
                // below.
                if ( !tmpVmFolderPhysical.endsWith( tmpVMFolderName ) )
                {
                    tmpVmFolderPhysical = tmpVmFolderPhysical + tmpVMFolderName;
                }

                String vmName = ( String )vmProperties.get( "vmName" );
                String uuid = ( String )vmProperties.get( "uuid" );
                // remove restored files other than the VM folder
                for ( int i = 0; i < files.size(); i++ )
                {
                    String file = ( String )files.get( i );
                    // Comparison is by exact string, so only the entry equal to the adjusted
                    // folder path is kept.
                    if ( !file.equals( tmpVmFolderPhysical ) )
                    {
                        String removeFileMessage = session.messages.getMessage( "RS_DELETE_FILE" );
                        session.logger.logInfo( session.messages.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", removeFileMessage, file ) );
                        session.logger.addLogEntry( removeFileMessage, file, 0 );
                        hypervisor.removeFile( file );
                    }
                }

                try
                {
                    // Registration is tried only after the other paths are removed; if the
                    // inventory cannot register, the user is told to register the VM at vmxPath by
                    // hand.
                    if ( hypervisor.getInventory().supportsRegistration() )
                    {
                       
                        String message = session.messages.getMessage( "VM_ADD_TO_INVENTORY", vmName );
                        session.logger.logInfo( message );
                        message = session.messages.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL", message );
                        session.logger.addLogEntry( message, "", 0 );
             
                        
                        hypervisor.registerVm( vmxPath );
                    }
                    else
                    {
                       
                        String message = session.messages.getMessage( "VMWARE_MANUAL_REREGISTER", vmName, vmxPath );
                        session.logger.logInfo( message );
                        session.logger.addLogEntry( message, "", 0 );
                    }
                }
                catch ( Exception e )
                {
                    String desc = session.messages.getMessage( "VMWARE_REGISTER_VM_AGAINST_HYPERVISOR_FAILED" );
                    session.logger.logError( desc );
                    session.logger.addLogEntry( desc, "", -1 );
                    // Rethrown so the outer catch also records it in error after the registration
                    // message is logged.
                    throw e;
                }
            }
        }
        catch ( Throwable t)
        {
            String errMsg = "[PostRestoreVMTask.run] Path=" + path + " Throwable= " + t.getMessage();
            session.logger.logError( errMsg );
            error = t;
            
        }
    }

    public String getPath()
    {
        return path;
    }
}
