/*
 * Swing panel that edits the Oracle user, password, host, port and SID of a BackupSet. loadProfile
 * copies a profile into the fields and remembers it, and applyToProfile writes the fields back.
 * The real password lives in the password variable. The field shows it only while focused and
 * shows a fixed mask otherwise. Every method that sets field text itself sets suppressEvents to
 * false first and back to true afterwards.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import com.ixdaria.afc.ui.JIxdariaLabel;

/**
<p>OracleLoginPanel. Panel for the Oracle login and connection settings.</p>
 */
public class OracleLoginPanel extends IconTextButton {
 
    /**
     * Resolved once per class through the classRef cache, with the image looked up by absolute
     * resource path on the loaded class.
     */
    private static final Icon logoIcon = new ImageIcon(
            (OracleLoginPanel.classRef == null ? (OracleLoginPanel.classRef = loadClass("com.ixdaria.obc.ey")) : OracleLoginPanel.classRef)
                    .getResource("/images/subtitle_app_oracle.gif") );
 
 protected Color backgroundColor = ColorUtil.fromHex("CECECE");
 protected boolean suppressEvents = true;
 protected BackupSet profile = null;
 protected String password = "";
 EmptyBorder paddingBorder = new SeparatorBorder(this, 21, 0, 0, 0);
 BorderLayout mainLayout = new BorderLayout();
 BorderLayout spareLayout = new BorderLayout();

 JPanel headerPanel = new JPanel(); //North
 BorderLayout headerLayout = new BorderLayout(8, 0);
 JPanel userPanel = new JPanel(); //West
 JPanel credentialsPanel = new JPanel(); //Center
 JPanel connectionPanel = new JPanel(); //South

 JIxdariaLabel passwordLabel = new JIxdariaLabel(UIRes.res.getMessage("LOGIN_PASS") + " :");
 JIxdariaLabel userLabel = new JIxdariaLabel(UIRes.res.getMessage("LOGIN_ID") + " :");

 TextField userField = new TextField();
 GridLayout userGrid = new GridLayout(0,1,0,2);
 GridLayout credentialsGrid = new GridLayout(0,1,0,2);
 StyledPasswordField passwordField = new StyledPasswordField();

 BorderLayout connectionLayout = new BorderLayout(8, 0);
 JPanel labelPanel = new JPanel(); // West
 JPanel fieldPanel = new JPanel(); // Center
 JIxdariaLabel sidLabel = new JIxdariaLabel(UIRes.res.getMessage("SID") + " :");
 JIxdariaLabel portLabel = new JIxdariaLabel(UIRes.res.getMessage("PORT") + " :");
 JIxdariaLabel hostLabel = new JIxdariaLabel(UIRes.res.getMessage("HOST") + " :");

 TextField hostField = new TextField();
 GridLayout labelGrid = new GridLayout(0,1,0,2);
 GridLayout fieldGrid = new GridLayout(0,1,0,2);
 TextField sidField = new TextField();
 TextField portField = new TextField();
 /**
  * This declaration has no initializer, so the value stored while logoIcon was initialized earlier
  * in textual order is kept rather than reset.
  */
 static Class classRef;

 /**
 Constructs a  OracleLoginPanel.
  */
    public OracleLoginPanel() {
        super(null,logoIcon);
        // Setup failures are only printed, which can leave a partly built panel.
        try {
            initLayout();
            addListeners();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

 private final void initLayout() {
  this.setLayout(mainLayout);
  headerPanel.setLayout(headerLayout);
  userPanel.setLayout(userGrid);
  credentialsPanel.setLayout(credentialsGrid);
  headerPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
  headerPanel.setOpaque(false);
  connectionPanel.setLayout(connectionLayout);
  labelPanel.setLayout(labelGrid);
  fieldPanel.setLayout(fieldGrid);
  connectionPanel.setBorder(paddingBorder);
  connectionPanel.setOpaque(false);
  userPanel.setOpaque(false);
  credentialsPanel.setOpaque(false);
  labelPanel.setOpaque(false);
  fieldPanel.setOpaque(false);

  // Labels and fields go into matching one-column grids in the same order, so each label sits
  // beside its field; reordering one side misaligns them.
  userPanel.add(userLabel);
  userPanel.add(passwordLabel);
  headerPanel.add(connectionPanel, BorderLayout.SOUTH);
  headerPanel.add(credentialsPanel, BorderLayout.CENTER);
  credentialsPanel.add(userField);
  credentialsPanel.add(passwordField);
  headerPanel.add(userPanel, BorderLayout.WEST);
  labelPanel.add(hostLabel);
  labelPanel.add(portLabel);
  labelPanel.add(sidLabel);
  connectionPanel.add(fieldPanel, BorderLayout.CENTER);
  fieldPanel.add(hostField);
  fieldPanel.add(portField);
  fieldPanel.add(sidField);
  connectionPanel.add(labelPanel, BorderLayout.WEST);
  this.add(headerPanel, BorderLayout.NORTH);
 }

 private final void addListeners() {
  passwordField.addFocusListener(new FocusHandler(this));
  passwordField.getDocument().addDocumentListener(new DocumentChangeListener2(this));
 }

 /**
  * Copies the field text into password for any change while a profile is loaded; this method does
  * not check suppressEvents itself.
  */
 protected final void onPasswordChanged(DocumentEvent de) {
  if (profile == null) return;
  password = new String(passwordField.getPassword());
 }

 /**
  * Swaps the stored password in while focused so the user edits the real value, and puts the mask
  * back on focus loss.
  */
 protected final synchronized void onPasswordFocusGained(FocusEvent fe) {
  suppressEvents = false;
  passwordField.setText(password);
  suppressEvents = true;
 }

 protected final synchronized void onPasswordFocusLost(FocusEvent fe) {
  suppressEvents = false;
  passwordField.setText("*******");
  suppressEvents = true;
 }

 /**
  * The loaded profile is kept, so a later applyToProfile writes these defaults, including an empty
  * password, into it.
  */
 public final void clearFields() {
  password = "";
  suppressEvents = false;
  userField.setText("system");
  passwordField.setText("*******");
  hostField.setText("");
  sidField.setText("");
  portField.setText("1521");
  suppressEvents = true;
 }

 /**
  * Writes the stored password rather than the field text, which holds the mask whenever the field
  * is unfocused.
  */
 public final void applyToProfile() {
  if (profile == null) return;
  profile.setUsername(userField.getText());
  profile.setPassword(password);
  profile.setHost(hostField.getText());
  profile.setSid(sidField.getText());
  profile.setPort(portField.getText());
 }

 /**
  * A null profile is accepted: every field and the password become empty, and onPasswordChanged
  * and applyToProfile then do nothing until a profile is loaded.
  */
 public final void loadProfile(BackupSet oraSet) {
  String user = "";
  String host = "";
  String sid = "";
  String port = "";

  suppressEvents = false;
  this.profile = oraSet;
  password = "";
  if (profile != null) {
   user = profile.getUsername();
   password = profile.getPassword();
   host = profile.getHost();
   sid = profile.getSid();
   port = profile.getPort();
  }
  userField.setText(user);
  passwordField.setText("*******");
  hostField.setText(host);
  sidField.setText(sid);
  portField.setText(port);
  suppressEvents = true;
 }

    /**
     * Rethrows as NoClassDefFoundError, an unchecked Error that may leave the static initializer
     * of logoIcon, which a checked exception may not.
     */
    static final Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
