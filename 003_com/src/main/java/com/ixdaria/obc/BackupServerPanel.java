package com.ixdaria.obc;

import java.util.Collection;

/**
 * This Panel shows backup servers and backup sets of one server in tree.
 */ 
public class BackupServerPanel extends BasePanel3
{
    /**
     * Constructor for BackupServerPanel.
     */
    public BackupServerPanel()
    {
        // The root node shows the server icon and the localized "BACKUP_SERVER" label.
        rootNode= new DirectoryTreeNode (null, null, FileIcons.serverIcon, 
                UIRes.res.getMessage( "BACKUP_SERVER" ), true, false, false, true);  
    }

    /**
     * Get list of backup servers.
     */    
    protected final Collection loadBackupServers()
    {
        Collection list= null;
        
        try
        {
            list= DirectoryTreeNode.listDirectoriesByName( session, "" );          
        } 
        catch (RuntimeException ex)
        {
            // On a RuntimeException the message is shown and null is returned, not an empty
            // collection; callers must handle null.
            ActionHandler4.showInfoDialog( this, ex.getMessage() );
        }
        
        return list;
    }
    
    /**
     * Get list of backup set in one backup server.
     */
    protected final Collection loadBackupSets(BackupFile server)
    {
        Collection list= null;
        
        try
        {            
            // Same rule as loadBackupServers: a failure shows the message and returns null.
            list= DirectoryTreeNode.listDirectories(session, server);            
        }
        catch (RuntimeException ex)
        {
            ActionHandler4.showInfoDialog( this, ex.getMessage() );
        }
        
        return list;
    }
}
