/*
 * Builds the backup-server tree on top of BackupSetTreeBuilder. The constructor installs a server
 * root node, and the three overridden hooks list the root entries, wrap backup configurations as
 * ServerTreeNode objects and list a directory's children. Both listing hooks report a
 * RuntimeException in an info dialog and hand back null instead of a collection.
 */
package com.ixdaria.backup;

import java.util.Collection;

import javax.swing.Icon;

public class BackupServerPanel extends BackupSetTreeBuilder
{
    public BackupServerPanel()
    {
        super();
        
        // The root has no directory or configuration of its own, only the server icon and the
        // localized label.
        rootNode = new ServerTreeNode( null, null, FileIcons.serverIcon, UIResources.UI.getString( "BACKUP_SERVER"), true, false, false, true);
    }
    
    protected final Collection loadSources()
    {
        Collection result = null;
        try
        {
            result = ServerTreeNode.listRoots( source, "");
        }
        catch ( RuntimeException ex )
        {
            ActionHandler.showInfoDialog( this, ex.getMessage());
        }
        return result;
    }
    
    protected final BackupSetTreeNode createNode( BackupFile configDir, Destination config, Icon icon, String text, boolean markAsSelected, boolean markAsSelectable, boolean withCurrent )
    {
        // Destinations that are not a BackupConfig get no node, and the caller receives null.
        if ( !( config instanceof BackupConfig))
            return null;
        
        return new ServerTreeNode( configDir, (BackupConfig)config, icon, text, markAsSelected, markAsSelectable, withCurrent);
    }
    
    protected final Collection loadChildren( BackupFile configDir )
    {
        Collection result = null;
        try
        {
            result = ServerTreeNode.listChildren( source, configDir);
        }
        catch ( RuntimeException ex )
        {
            ActionHandler.showInfoDialog( this, ex.getMessage());
        }
        return result;
    }
}
