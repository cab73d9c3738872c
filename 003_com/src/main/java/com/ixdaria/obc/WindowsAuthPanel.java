/*
 * Panel for the Windows domain, user and password used by a backup set. In "use Windows account"
 * mode, domain and user are shown as read-only labels; otherwise they appear in editable fields.
 * The constructor first decides the mode in `loadAuthMode`. Next, `setBackupSet` fills the
 * controls, filling in or replacing credentials with the local Windows identity. Last,
 * `saveValues` writes the shown values back, checking them first in Windows-account mode.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.WindowsUtil;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;

public class WindowsAuthPanel
    extends IconTextButton
{
    static Class ownClass;
    private static final Icon winAuthIcon = new ImageIcon( ( ownClass == null ? ( ownClass = loadClass( "com.ixdaria.obc.WindowsAuthPanel" ) ) : ownClass ).getResource( "/images/subtitle_winauth.png" ) );

    /**
     * Decided once in `loadAuthMode`, and read later by `setBackupSet` and `saveValues` to choose
     * between labels and fields.
     */
    protected boolean useWindowsAccount = false;
    protected BackupSet backupSet = null;

    BorderLayout mainLayout = new BorderLayout();
    JPanel northPanel = new JPanel();
    BorderLayout northLayout = new BorderLayout(8, 0);
    JPanel labelPanel = new JPanel();
    BorderLayout labelLayout = new BorderLayout( 0, 2 );
    JIxdariaLabel domainLabel = new JIxdariaLabel( new StringBuffer().append( UIRes.res.getMessage( "WIN_DOMAIN" ) ).append( " :" ).toString() );
    JIxdariaLabel usernameLabel = new JIxdariaLabel( new StringBuffer().append( UIRes.res.getMessage( "WIN_USER_NAME" ) ).append( " :" ).toString() );
    JIxdariaLabel passwordLabel = new JIxdariaLabel( new StringBuffer().append( UIRes.res.getMessage( "WIN_PASSWORD" ) ).append( " :" ).toString() );
    JPanel fieldsPanel = new JPanel();
    BorderLayout fieldsLayout = new BorderLayout( 0, 2 );
    JPanel domainPanel = new JPanel();
    BorderLayout domainLayout = new BorderLayout();
    TextField domainField = new TextField();
    JIxdariaLabel winDomainLabel = new JIxdariaLabel();
    JPanel userPanel = new JPanel();
    BorderLayout userLayout = new BorderLayout();
    TextField userField = new TextField();
    JIxdariaLabel winUserLabel = new JIxdariaLabel();
    StyledPasswordField passwordField = new StyledPasswordField();

    /**
     * The mode is handed to `IconTextButton`. Setup errors are printed, and construction goes on.
     */
    public WindowsAuthPanel( int mode )
    {
        super( UIRes.res.getMessage( "WINDOWS_AUTHENTICATION" ), winAuthIcon, mode );

        try
        {
            layoutComponents();
            loadAuthMode();
        }
        catch( java.lang.Exception e )
        {
            e.printStackTrace();
        }
    }

    public WindowsAuthPanel()
    {
        this( 0 );
    }

    private final void layoutComponents()
    {
        setLayout( mainLayout );

        northPanel.setBorder( BorderFactory.createEmptyBorder( 2, 20, 10, 20 ) );
        northPanel.setOpaque( false );
        northPanel.setLayout( northLayout );

        labelPanel.setLayout( labelLayout );
        fieldsPanel.setLayout( fieldsLayout );
        domainPanel.setLayout( domainLayout );
        userPanel.setLayout( userLayout );

        labelPanel.setOpaque( false );
        fieldsPanel.setOpaque( false );
        userPanel.setOpaque( false );
        domainPanel.setOpaque( false );

        add( northPanel, BorderLayout.NORTH );

        northPanel.add( labelPanel, BorderLayout.WEST );
        northPanel.add( fieldsPanel, BorderLayout.CENTER );

        // Label rows (north, center, south) line up with the field rows added to `fieldsPanel`:
        // domain, user and password.
        labelPanel.add( domainLabel, BorderLayout.NORTH );
        labelPanel.add( passwordLabel, BorderLayout.SOUTH );
        labelPanel.add( usernameLabel, BorderLayout.CENTER );

        fieldsPanel.add( passwordField, BorderLayout.SOUTH );

        domainPanel.add( domainField, BorderLayout.NORTH );
        userPanel.add( winUserLabel, BorderLayout.CENTER );
        userPanel.add( userField, BorderLayout.NORTH );
        domainPanel.add( winDomainLabel, BorderLayout.CENTER );

        fieldsPanel.add( userPanel, BorderLayout.CENTER );
        fieldsPanel.add( domainPanel, BorderLayout.NORTH );
    }

    /**
     * Returns early when no current login exists. In that case `useWindowsAccount` stays false and
     * the visibility of fields and labels is not changed.
     */
    private final void loadAuthMode()
    {
        boolean authIPIsBlank = LoginInfo.getCurrent() == null;

        if( authIPIsBlank )
            return;

        useWindowsAccount = WindowsAuthSettings.isUseWindowsAccount();

        // Each row shows either its editable field or its read-only label, never both.
        domainField.setVisible( !useWindowsAccount );
        winDomainLabel.setVisible( useWindowsAccount );

        userField.setVisible( !useWindowsAccount );
        winUserLabel.setVisible( useWindowsAccount );

        passwordField.setMaskWhenUnfocused( true );
    }

    /**
     * In Windows-account mode, the domain and user come from the labels and are checked together
     * with the password before anything is stored. Otherwise the field text is saved as it is.
     */
    public final void saveValues()
    {
        if( backupSet == null )
            return;

        String domainText = useWindowsAccount ? winDomainLabel.getText() : domainField.getText();
        String userText = useWindowsAccount ? winUserLabel.getText() : userField.getText();
        String password = passwordField.getPlainText();

        if( useWindowsAccount )
        {
            SettingsStore.validateWindowsUser( domainText, userText, password );
        }

        backupSet.setWindowsDomain( domainText );
        backupSet.setWindowsUser( userText );
        backupSet.setWindowsPassword( password );
    }

    /**
     * The set's own values are changed here, not just the controls. Local Windows identity is
     * applied only when both the local domain and local user are non-empty.
     */
    public final void setBackupSet( BackupSet backupSet )
    {
        String domain = "";
        String username = "";
        String password = "";

        this.backupSet = backupSet;

        if( backupSet != null )
        {
            domain = backupSet.getWindowsDomain();
            username = backupSet.getWindowsUser();
            password = backupSet.getWindowsPassword();

            WindowsUtil util = DialogResources.getWindowsUtil();

            if( util != null )
            {
                String localWinDomain = util.getDomainName();
                String localWinUser = util.getUsername();

                if(localWinDomain != null && !"".equals(localWinDomain) && localWinUser != null && !"".equals(localWinUser))
                {
                    // An empty or missing domain or user in the set is replaced by the local
                    // identity, and the saved password is kept.
                    if(domain == null || "".equals(domain) || username == null || "".equals(username))
                    {
                        domain = localWinDomain;
                        backupSet.setWindowsDomain(domain);

                        username = localWinUser;
                        backupSet.setWindowsUser(username);
                    }
                    else if(useWindowsAccount && (!localWinDomain.toLowerCase().equals(domain.toLowerCase()) || !localWinUser.toLowerCase().equals(username.toLowerCase())))
                    {
                        domain = localWinDomain;
                        backupSet.setWindowsDomain(domain);

                        username = localWinUser;
                        backupSet.setWindowsUser(username);
                        password = "";
                    }
                }
            }
        }

        // The values go into whichever controls `loadAuthMode` made visible.
        if( useWindowsAccount )
        {
            winDomainLabel.setText( domain );
            winUserLabel.setText( username );
        }
        else
        {
            domainField.setText( domain );
            userField.setText( username );
        }

        passwordField.setPlainText( password );
    }

    static final Class loadClass( String name )
    {
        try
        {
            return Class.forName( name );
        }
        catch( ClassNotFoundException e )
        {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
}
