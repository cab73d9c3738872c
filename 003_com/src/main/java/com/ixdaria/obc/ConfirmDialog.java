package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import com.ixdaria.afc.ui.JIxdariaLabel;

/** 
 * Dialog showing a message with Yes and No buttons.
 */ 

public class ConfirmDialog extends OkCancelDialog
{
    /**
     * Loaded once when the class loads and shared by all dialogs.
     */
    private static final Icon OK_ICON= new ImageIcon( ConfirmDialog.class.getResource( "/images/ico-b_ok.png" ) );
    private static final Icon CANCEL_ICON= new ImageIcon( ConfirmDialog.class.getResource( "/images/ico-b_cancel.png" ) );
    
    /**
     * Field to save the result
     */
    protected int result= -1;

    /**
     * Label showing the message
     */ 
    protected JIxdariaLabel messageLabel= new JIxdariaLabel();

    /**
     * Button for yes event. 
     */
    protected IconButton3 okButton2= new PanelButtonBg( this, UIRes.res.getMessage( "YES" ), OK_ICON );
    /**
     * Button for no event. 
     */
    protected IconButton3 cancelButton2= new ConfirmNoClickListener( this, UIRes.res.getMessage( "NO" ),
                                                          CANCEL_ICON );
	
    /**
     * Default constructor for ConfirmDialog.
     */
    protected ConfirmDialog()
    {
        super();
        
        init();
    }

    /**
     * Constructor for ConfirmDialog.
     */
    protected ConfirmDialog(Dialog parent)
    {
        super(parent);
        
        init();
    }

    /**
     * Constructor for ConfirmDialog.
     */
    protected ConfirmDialog(Frame parent)
    {
        super(parent);

        init();
    }

    /**
     * Constructor for ConfirmDialog.
     */    
    protected ConfirmDialog(Dialog parent, String title, String content)
    {
        this(parent);
        
        setTitle(title);
        messageLabel.setText(content);
    }

    /**
     * Constructor for ConfirmDialog.
     */    
    protected ConfirmDialog(Frame parent, String title, String content)
    {
        this(parent);
        
        setTitle(title);
        messageLabel.setText(content);
    }
    
    /**
     * Initialize the actions that need to be done during construction
     */
    private void init()
    {
        // A failure in any step is only printed. The dialog is still built, with the steps after
        // the failing one skipped.
        try
        {
            // Order matters: the label and panels are set up before layoutComponents swaps the
            // buttons and before loadColors sets the colors.
            jbInit();

            layoutComponents();

            loadColors();
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
    }    
    
    /**
     * Initialize components for ConfirmDialog.
     */
    private void jbInit()
    {
        centerPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        centerPanel.setOpaque( false );
        centerPanel.setLayout( centerLayout );

        messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        centerPanel.add( messageLabel, BorderLayout.CENTER );
    }
    
    /**
     * Lays out the message and the Yes and No buttons.
     */
    private void layoutComponents()
    {
        JPanel centerPanel= getCenterPanel();

        if( centerPanel != null )
        {
            centerPanel.setBorder( null );
            centerPanel.setOpaque( false );
            centerPanel.add( messageLabel, BorderLayout.CENTER );
        }

        JPanel buttonPanel= getButtonPanel();

        if( buttonPanel != null )
        {
            LayoutManager layoutManager= buttonPanel.getLayout();

            if( layoutManager instanceof FlowLayout )
            {
                ( (FlowLayout) layoutManager ).setAlignment( FlowLayout.CENTER );
            }

            // The inherited OK and Cancel buttons are replaced by Yes and No, so only onYes and
            // onNo set the result.
            buttonPanel.remove( okButton );
            buttonPanel.remove( cancelButton );
            buttonPanel.add( okButton2 );
            buttonPanel.add( cancelButton2 );
        }
        
        // Fixed size of 250 by 100 for the dialog.
        dialogSize= new Dimension( 250, 100 );        
    }
    
    /**
     * Sets the colors of the dialog.
     */    
    private final void loadColors()
    {
        opaque= false;
        panelColor= Color.white;
        // With no back color, BackgroundPanel skips its own fill.
        backColor= null;
    }

    /**
     * Callback for tasks before opening dialog.
     */    
    protected final void onOpen() { }
        
    /**
     * Closes this dialog.
     */
    protected final void hideDialog()
    {
        setVisible(false);
    }
        
    /**
     * Callback for Yes button click.
     */    
    protected void onYes()
    {
        // A result of 0 means yes.
        result= 0;
        hideDialog();
    }    

    /**
     * Callback for No button click.
     */
    protected void onNo()
    {
        // A result of 1 means no.
        result= 1;
        hideDialog();
    }    

    /**
     * Gets the result: 0 for yes, 1 for no, -1 if neither was chosen.
     */    
    public final int getRetryCount()
    {
        // Returns the Yes/No result despite the method name.
        return result;
    }    
    
    /**
     * Static method to launch the dialog.
     */
    public static final int showDialog( Dialog parentDialog, String title, String content )
    {
        // The result is read once setVisible returns. For a modal dialog that is after Yes, No or
        // close. The dialog is disposed only after the result has been read.
        ConfirmDialog dialog= new ConfirmDialog( parentDialog, title, content );
        dialog.setVisible( true );
        int ret= dialog.getRetryCount();
        dialog.dispose();
        
        return ret;
    }

    /**
     * Static method to launch the dialog.
     */
    public static final int showDialog( Frame parentFrame, String title, String content )
    {
        // Same as the Dialog overload, but with a Frame parent.
        ConfirmDialog dialog= new ConfirmDialog( parentFrame, title, content );
        dialog.setVisible( true );
        int ret= dialog.getRetryCount();
        dialog.dispose();
        
        return ret;
    }
    
}
