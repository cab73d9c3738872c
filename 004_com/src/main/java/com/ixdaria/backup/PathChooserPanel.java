package com.ixdaria.backup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.event.DocumentListener;

/**
 * Component containing a text field to display and set a directory path.
 */
public class PathChooserPanel extends JPanel {
    //// STATIC ////
    /**
     * Icon of the change button
     */
    private static final Icon changeIcon 
        = new ImageIcon(PathChooserPanel.class.getResource(
            "/images/ico-b_change.png"));
    
    ////= STATIC DEFAULTS =////
    
    /** Shared file chooser */
    protected static JFileChooser chooser = null;   

    //// INSTANCE ////
    ////= INSTANCE DEFAULTS =////
    /** File selection mode for the file chooser */
    protected int selectionMode 
        = JFileChooser.DIRECTORIES_ONLY;        
    /** Message title of the dialog */
    protected String dialogTitle
    	= UIResources.UI.getMessage( "CHANGE_PATH" );
    

    ////= COMPONENTS =////
    BorderLayout layout = new BorderLayout(4,0);
    /**
     * Read-only; the text changes only through setPath, which also sets the tooltip.
     */
    GradientTextField pathField = new GradientTextField();
    AbstractIconTextPanel changeButton 
    	= new OpenChooserMenuItem (this, UIResources.UI.getMessage( "CHANGE" ), changeIcon);
    
    ////= END COMPONENTS =////

    
    /** 
    Constructs the PathChooserPanel for selecting a directory. 
    */
    public PathChooserPanel() {
        // Layout failures are printed and swallowed, so the panel is still constructed, possibly
        // empty.
        try {                       
            layoutComponents();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }   
    
    /** 
    Constructs the PathChooserPanel with a dialog title. 
    @param dialogTitle 
        Text on title bar for file chooser dialog.
    */
    public PathChooserPanel(String dialogTitle) {
        // this() runs first so the components exist, then the default UIResources title is
        // replaced.
        this();
        setDialogTitle (dialogTitle);
    }
    
    ////= CONSTRUCTION =////
    
    private final void layoutComponents() {
        setLayout(layout);
        setOpaque(false);
        pathField.setEditable(false);
        add (changeButton, BorderLayout.EAST);
        add (pathField, BorderLayout.CENTER);
    }       
    
    /** Add a listener that is notified of path entry */
    public final void addPathListener (DocumentListener listener) {        
        pathField.getDocument().addDocumentListener (listener);        
    }    
        
    
    /** Returns a new file chooser */
    protected static JFileChooser createFileChooser() {
        return new PathFileChooser();
    }
    
    /** Changes the path */
    private final void changePath() {
        // The current field text is used as the starting directory.
        chooseAndSetPath (this, dialogTitle, getPath(), selectionMode);
    }
    
    /** Opens the chooser for the panel (the change button's action) */
    static final void openChooser(PathChooserPanel panel) {
        panel.changePath();
    }
        /** Choose a path and sets it if chosen */
    protected void chooseAndSetPath (Component parent,
                                  String msg,
                                  String fileName,
                                  int selectionMode) {
        // Any failure, including the exception selectFile throws on cancel, is swallowed, so the
        // path stays unchanged when the dialog is not approved.
        try {
            File chosenFile = selectFile (parent, 
                                          msg, 
                                          fileName, 
                                          selectionMode);
            // A null selection throws here and is swallowed by the catch, leaving the old path.
            String newPath = chosenFile.getAbsolutePath();
            setPath (newPath);            
        } catch (Exception e) {
        }
    }

    /**
     * Returns the shared chooser object for selecting file or directory,
     * creating it on first use.
     */
    public static synchronized JFileChooser getChooser() {
        // Synchronized so only one chooser is ever created; because all panels share it,
        // selectFile resets title, directory and mode before every showDialog.
        if (chooser == null)
            chooser = createFileChooser();
        return chooser;
    }
    
    

    /**
     * Return the path from the field.
     */
    public final String getPath() {
        return pathField.getText();
    }
    
    /**
     * Sets the path in the field.
     */
    public final void setPath(String path) {
        pathField.setText (path);
        // Caret at 0 keeps the start of a long path visible.
        pathField.setCaretPosition(0);
        pathField.setToolTipText (path);
    }    
    
    //// UTILITY FUNCTIONS ////
    
    /** Shows a generic option directory chooser. */
    public static final File selectFile(Component parent,
                                  String title,
                                  String currentDirString,
                                  int selectionMode) {        
        try {
            JFileChooser chooser = getChooser();

            chooser.setDialogTitle(title);
            File currentDir = null;
            // A null, empty or non-existent path leaves the directory null, which makes
            // JFileChooser open at its default directory.
            if (currentDirString != null && !"".equals(currentDirString)) {
                currentDir = new File(currentDirString);
                if (!currentDir.exists()) {
                    currentDir = null;
                }
            }
            chooser.setCurrentDirectory(currentDir);
            chooser.setFileSelectionMode(selectionMode);
            int result = chooser.showDialog(parent, UIResources.UI.getMessage( "OK" ));

            // Any result other than approval becomes an exception, so this method never returns a
            // file the user did not approve.
            if (result != JFileChooser.APPROVE_OPTION) {
                throw new Exception( UIResources.UI.getMessage( "SELECTED_DIRECTORY_IS_NOT_APPROVED" ));
            }
            
            return chooser.getSelectedFile();
        } catch (Throwable t) {
            // Passes the original throwable on unchanged, including the checked Exception above,
            // although the method declares none.
            throw rethrow(t);
        }
    }    
    
    /**
     * Same as selectFile with no starting directory, so the chooser opens at its default
     * directory.
     */
    public static final File selectFileWithoutDefault(Component parent,
                                    String title,
                                    int selectionMode) {
        return selectFile( parent, title, null, selectionMode);
    }    
    
    ////= BOILERPLATE =////
    
    
    public final void setEnabled (boolean yes) {
        // JPanel does not pass enablement to its children, so the field and button are set as
        // well.
        super.setEnabled (yes);
        pathField.setEnabled (yes);
        changeButton.setEnabled (yes);
    }
    
    /** Set the message dialog title text. */
    public final void setDialogTitle (String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }
    
    /** Set the selection mode for the file chooser. 
        @param selectionMode JFileChooser.FILES_ONLY,
                             JFileChooser.FILES_AND_DIRECTORIES, or
                             JFileChooser.DIRECTORIES_ONLY.
    */
    public final void setSelectionMode (int selectionMode) {
        // Any other value is ignored and the previous mode is kept.
        if (selectionMode!=JFileChooser.FILES_ONLY && 
            selectionMode!=JFileChooser.FILES_AND_DIRECTORIES &&
            selectionMode!=JFileChooser.DIRECTORIES_ONLY) return;
        this.selectionMode = selectionMode;
    }        
    
    ////= STATIC UTIL =////
    
    /** Lets the change button open the chooser for the given panel. */
    static final void changePathOf (PathChooserPanel panel) {
        // Static entry point so code in this package, such as the change button, can reach the
        // private changePath.
        panel.changePath();
    }
    
    /** Throws the given throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write "throw rethrow(t)" and is never
        // actually returned.
        throw (T) thrown;
    }
    
    ////= END STATIC UTIL =////
}
