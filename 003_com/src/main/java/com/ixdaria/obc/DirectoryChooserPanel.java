/*
 * Shows a read-only path field with a change button and lets the user pick a folder or file
 * through one JFileChooser shared by every panel. browse hands the current path, title and
 * selection mode to selectDirectory, which shows the dialog and writes the approved path back into
 * the field. A cancel leaves the field as it was. Listeners added with addPathListener hear every
 * change to the field's text, and showDirectoryDialog can be called without a panel.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.event.DocumentListener;

public class DirectoryChooserPanel
    extends JPanel
{
    private final static Icon changeIcon = new ImageIcon( DirectoryChooserPanel.class.getResource( "/images/ico-b_change.png" ) );

    /**
     * Created lazily by getFileChooser and shared by all panels, so the title, folder and mode are
     * set anew before each showing.
     */
    protected static JFileChooser fileChooser = null;

    protected int selectionMode = JFileChooser.DIRECTORIES_ONLY;

    protected String dialogTitle = UIRes.res.getMessage( "CHANGE_PATH" );

    BorderLayout layout = new BorderLayout( 4, 0 );

    TextField pathField = new TextField();

    IconButton3 changeButton = new ChangeButton( this, UIRes.res.getMessage( "CHANGE" ), changeIcon );

    public DirectoryChooserPanel()
    {
        try
        {
            // Layout failures are printed and swallowed, so construction always completes.
            buildLayout();
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    public DirectoryChooserPanel( String title )
    {
        // The title given here replaces the default dialog title.
        this();
        setTitle( title );
    }

    private final void buildLayout()
    {
        setLayout( layout );
        setOpaque( false );
        // The field is not editable, so the path changes only through setPath.
        pathField.setEditable( false );
        add( changeButton, "East" );
        add( pathField, "Center" );
    }

    public final void addPathListener( DocumentListener l )
    {
        pathField.getDocument().addDocumentListener( l );
    }

    protected static JFileChooser createFileChooser()
    {
        return new ExistingFileChooser2();
    }

    private final void browse()
    {
        selectDirectory( this, dialogTitle, getPath(), selectionMode );
    }

    protected void selectDirectory( java.awt.Component parent, String title, String currDir, int selectionMode )
    {
        try
        {
            // A cancelled dialog throws, and the catch leaves the current path unchanged.
            File dir = showDirectoryDialog( parent, title, currDir, selectionMode );
            setPath( dir.getAbsolutePath() );
        }
        catch( Exception e )
        {
            // ignore any exception
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one chooser.
     */
    public static synchronized JFileChooser getFileChooser()
    {
        if( fileChooser == null )
        {
            fileChooser = createFileChooser();
        }

        return fileChooser;
    }

    public final String getPath()
    {
        return pathField.getText();
    }

    public final void setPath( String path )
    {
        pathField.setText( path );
        // Moving the caret to 0 shows the start of a long path.
        pathField.setCaretPosition( 0 );
        pathField.setToolTipText( path );
    }

    public static final File showDirectoryDialog( java.awt.Component parent, String title, String currDir, int selectionMode )
    {
        try
        {
            JFileChooser fileChooser = getFileChooser();
            fileChooser.setDialogTitle( title );
            // An empty or non-existent folder becomes null, which lets the chooser open at its
            // default folder.
            if( currDir == null || "".equals( currDir ) )
            {
                currDir = null;
            }
            else
            {
                File dir = new File( currDir );
                if( !dir.exists() )
                {
                    currDir = null;
                }
            }
            fileChooser.setCurrentDirectory( ( currDir == null ) ? null : new File( currDir ) );
            fileChooser.setFileSelectionMode( selectionMode );
            // Any answer other than approve, such as cancel, becomes an exception carrying a
            // localized message.
            if( fileChooser.showDialog( parent, UIRes.res.getMessage( "OK" ) ) != JFileChooser.APPROVE_OPTION )
                throw new Exception( UIRes.res.getMessage( "SELECTED_DIRECTORY_IS_NOT_APPROVED" ) );
            return fileChooser.getSelectedFile();
        }
        catch( Throwable t )
        {
            // rethrow passes checked exceptions through without declaring them, so callers may
            // receive any throwable.
            throw rethrow( t );
        }
    }

    public static final File showDirectoryDialogWithoutDefault( java.awt.Component parent, String title, int selectionMode )
    {
        return showDirectoryDialog( parent, title, null, selectionMode );
    }

    public final void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        pathField.setEnabled( enabled );
        changeButton.setEnabled( enabled );
    }

    public final void setTitle( String title )
    {
        dialogTitle = title;
    }

    public final void setSelectionMode( int mode )
    {
        // An unknown mode is ignored, and the previous one is kept.
        if( mode != JFileChooser.FILES_ONLY && mode != JFileChooser.DIRECTORIES_ONLY && mode != JFileChooser.FILES_AND_DIRECTORIES )
        {
            return;
        }
        selectionMode = mode;
    }

    /**
     * Lets other classes of the package start browsing on a given panel.
     */
    static final void browseFrom( DirectoryChooserPanel panel )
    {
        panel.browse();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown )
        throws T
    {
        throw (T) thrown;
    }

}
