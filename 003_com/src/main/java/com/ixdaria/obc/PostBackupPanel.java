/*
 * Panel for post-backup command-line tools that reuses the list editing of `PreBackupPanel`. It
 * swaps in its own title, icon, empty-list text and default entry name. Entries come from the
 * backup set's post-backup command list, which is created on demand so edits land in the set
 * itself.
 */
package com.ixdaria.obc;

import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class PostBackupPanel
    extends PreBackupPanel
{
    /**
     * Cached class reference, set lazily by the icon initializer below through `loadClass`.
     */
    static Class ownClass;
    private static final Icon postIcon = new ImageIcon( ( ownClass == null ? ( ownClass=loadClass( "com.ixdaria.obc.PostBackupPanel" ) ) : ownClass ).getResource( "/images/subtitle_postbk.png" ) );

    /**Creates new form PostBackupPanel*/
    public PostBackupPanel()
    {
        // Errors during setup are printed and not thrown, so the panel is still created even if
        // text or icon setup fails.
        try
        {
            buildLayout();
            installDocumentFilter();
        }
        catch( java.lang.Exception e )
        {
            e.printStackTrace();
        }
    }

    private final void buildLayout()
    {


    }

    private final void installDocumentFilter()
    {
        setLabelText( UIRes.res.getMessage( "POST_BACKUP" ) );
        setLabelIcon( postIcon );

        nullEntry.setDescription( UIRes.res.getMessage( "NO_POST_BACKUP_COMMAND_LINE_TOOL_DEFINED" ) );
    }

    /**
     * Returns null when no backup set is attached. When the set has no list yet, an empty one is
     * stored in the set first, so later additions change the set's own list.
     */
    protected final ArrayList loadEntries()
    {
        ArrayList list = null;

        if( backupSet == null )
            return null;

        list = backupSet.getPostBackupCommands();
        if( list == null )
        {
            list = new ArrayList();
            backupSet.setPostBackupCommands( list );
        }

        return list;
    }

    protected final String defaultName()
    {
        return UIRes.res.getMessage( "NEW_POST_BACKUP_COMMAND_LINE_TOOL" );
    }

    /**
     * Turns a missing class into a `NoClassDefFoundError`, so the static icon initializer fails as
     * an error and not as a checked exception.
     */
    static final Class loadClass( String className )
    {
        try
        {
            return Class.forName( className );
        }
        catch( ClassNotFoundException e )
        {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
}
