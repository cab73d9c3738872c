/*
 * Settings panel for a MySQL backup set: username, password, host, port and the directory holding
 * mysqldump. loadSettings copies a BackupSet into the fields, and saveSettings writes them back.
 * autoFill puts in local defaults and probes for an installed mysqldump. The real password is kept
 * in the password string, and the on-screen field shows a fixed mask except while it has focus.
 * The updating flag is cleared around each programmatic setText so that document events do not
 * overwrite the kept password.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import com.ixdaria.afc.ui.JIxdariaLabel;

public class px extends IconTextButton {
  /**
   * The static icon already exists when super runs, because it is set during class initialization.
   * A setup exception is printed, and the steps after it are left undone.
   */
  public px() {
    super(null, icon);
    try {
      layoutComponents();
      initComponents();
      registerListeners();
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
  }
  
  /**
   * The credential rows sit North, the host block Center and the mysqldump path South inside the
   * padded top panel, which is itself North in the main layout.
   */
  private final void layoutComponents() {
    setLayout(this.mainLayout);
    this.topPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
    this.topPanel.setOpaque(false);
    this.topPanel.setLayout(this.topLayout);
    this.credentialsRowPanel.setLayout(this.credentialsLayout);
    this.labelsPanel.setLayout(this.labelsGrid);
    this.fieldsPanel.setLayout(this.fieldsGrid);
    this.hostPanel.setLayout(this.hostLayout);
    this.hostFieldsPanel.setLayout(this.hostFieldsGrid);
    // Alignment 1 is SwingConstants.TOP, so the host label sits level with the host field instead
    // of centred beside both the host and port rows.
    this.hostLabel.setVerticalAlignment(1);
    this.portPanel.setLayout(this.portLayout);
    this.hostPanel.setBorder(this.hostBorder);
    this.hostPanel.setOpaque(false);
    this.hostFieldsPanel.setOpaque(false);
    this.portPanel.setOpaque(false);
    this.credentialsRowPanel.setOpaque(false);
    this.labelsPanel.setOpaque(false);
    this.fieldsPanel.setOpaque(false);
    this.pathPanel.setLayout(this.pathLayout);
    this.pathPanel.setBorder(this.pathBorder);
    this.pathPanel.setOpaque(false);
    add(this.topPanel, "North");
    this.topPanel.add(this.pathPanel, "South");
    this.topPanel.add(this.hostPanel, "Center");
    this.topPanel.add(this.credentialsRowPanel, "North");
    this.credentialsRowPanel.add(this.labelsPanel, "West");
    this.labelsPanel.add(this.usernameLabel);
    this.labelsPanel.add(this.passwordLabel);
    this.credentialsRowPanel.add(this.fieldsPanel, "Center");
    this.fieldsPanel.add(this.usernameField);
    this.fieldsPanel.add(this.passwordField);
    this.hostPanel.add(this.hostFieldsPanel, "Center");
    this.hostFieldsPanel.add(this.hostField);
    this.hostFieldsPanel.add(this.portPanel);
    this.portPanel.add(this.portLabel, "West");
    this.portPanel.add(this.portField, "Center");
    this.hostPanel.add(this.hostLabel, "West");
    this.pathPanel.add(this.pathChooser, "Center");
    this.pathPanel.add(this.pathLabel, "North");
  }
  
  private final void initComponents() {
    this.pathChooser.setSelectionMode(0);
  }
  
  private final void registerListeners() {
    this.passwordField.addFocusListener(new FocusForwarder(this));
    this.passwordField.getDocument().addDocumentListener(new PasswordEditListener(this));
  }
  
  /**
   * Ignored when no backup set is loaded or while updating is false, which covers the panel's own
   * setText calls. Otherwise each edit copies the field's characters into the kept password.
   */
  protected final void onPasswordEdited(DocumentEvent event) {
    if (this.backupSet == null || !this.updating)
      return; 
    this.password = new String(this.passwordField.getPassword());
  }
  
  /**
   * Swaps the mask for the kept password so the user edits the real value; because updating is
   * false, the document events from setText do not write back into it.
   */
  protected final synchronized void onPasswordFocusGained(FocusEvent event) {
    this.updating = false;
    this.passwordField.setText(this.password);
    this.updating = true;
  }
  
  /**
   * Without clearing updating here, the mask text would be copied into the kept password on every
   * focus loss.
   */
  protected final synchronized void onPasswordFocusLost(FocusEvent event) {
    this.updating = false;
    this.passwordField.setText("*******");
    this.updating = true;
  }
  
  /**
   * Defaults are user root on localhost, port 3306, with an empty password. Any failure in the
   * probe is swallowed, which leaves the defaults and the previous path in place.
   */
  public final void autoFill() {
    this.password = "";
    this.updating = false;
    this.usernameField.setText("root");
    this.passwordField.setText("*******");
    this.hostField.setText("localhost");
    this.portField.setText("3306");
    try {
      MysqlProbe mysqlProbe = new MysqlProbe("", "root", "", "", System.currentTimeMillis(), this.backupSet, new BackupSetEvent());
      String installPath = mysqlProbe.getInstallPath();
      if (installPath != null && !"".equals(installPath)) {
        // The install path, after removeSuffix with the platform separator, is joined with a
        // separator and bin. On Windows the file looked for there is mysqldump.exe.
        String binDir = (new StringBuffer()).append(StringUtil.removeSuffix(installPath, File.separator)).append(File.separator).append("bin").toString();
        String fileName = "mysqldump";
        if (SystemEnvironment.IS_WINDOWS)
          fileName = (new StringBuffer()).append(fileName).append(".exe").toString(); 
        File file = new File(binDir, fileName);
        if (file.exists())
          this.pathChooser.setPath(binDir); 
      } 
    } catch (Exception exception) {}
    // updating is turned back on only after the probe, so none of the setText calls above changed
    // the empty kept password.
    this.updating = true;
  }
  
  /**
   * Does nothing until a backup set is loaded. The password comes from the kept value, never from
   * the masked field text.
   */
  public final void saveSettings() {
    if (this.backupSet == null)
      return; 
    this.backupSet.setUsername(this.usernameField.getText());
    this.backupSet.setPassword(this.password);
    this.backupSet.setHost(this.hostField.getText());
    this.backupSet.setPort(this.portField.getText());
    this.backupSet.setDumpPath(this.pathChooser.getPath());
  }
  
  public final void loadSettings(BackupSet backupSet) {
    String userName = "";
    String host = "";
    String port = "";
    String dumpPath = "";
    // A null set clears every field and the kept password. The password field always shows the
    // mask, even when the kept password is empty.
    this.updating = false;
    this.backupSet = backupSet;
    this.password = "";
    if (backupSet != null) {
      userName = backupSet.getUsername();
      this.password = backupSet.getPassword();
      host = backupSet.getHost();
      port = backupSet.getPort();
      dumpPath = backupSet.getDumpPath();
    } 
    this.usernameField.setText(userName);
    this.passwordField.setText("*******");
    this.hostField.setText(host);
    this.portField.setText(port);
    this.pathChooser.setPath(dumpPath);
    this.updating = true;
  }
  
  /**
   * Converts ClassNotFoundException to NoClassDefFoundError so it can be used in the static icon
   * initializer.
   */
  static final Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException classNotFoundException) {
      throw new NoClassDefFoundError(classNotFoundException.getMessage());
    } 
  }
  
  private static final Icon icon = new ImageIcon(((px.iconClass == null) ? (px.iconClass = loadClass("com.ixdaria.obc.px")) : px.iconClass).getResource("/images/subtitle_app_mysql.gif"));
  
  protected BackupSet backupSet = null;
  
  protected String password = "";
  
  /**
   * True when user edits of the password field should be copied into password.
   */
  protected boolean updating = true;
  
  BorderLayout mainLayout = new BorderLayout();
  
  JPanel topPanel = new JPanel();
  
  BorderLayout topLayout = new BorderLayout();
  
  JPanel credentialsRowPanel = new JPanel();
  
  JPanel pathPanel = new JPanel();
  
  JPanel hostPanel = new JPanel();
  
  BorderLayout credentialsLayout = new BorderLayout(8, 0);
  
  JPanel labelsPanel = new JPanel();
  
  JPanel fieldsPanel = new JPanel();
  
  /**
   * Zero rows means any number of rows in one column, with a 2-pixel vertical gap. Labels and
   * fields use matching grids so each label lines up with its field.
   */
  GridLayout labelsGrid = new GridLayout(0, 1, 0, 2);
  
  GridLayout fieldsGrid = new GridLayout(0, 1, 0, 2);
  
  JIxdariaLabel usernameLabel = new JIxdariaLabel((new StringBuffer()).append(UIRes.res.getMessage("MYSQL_USERNAME")).append(" :").toString());
  
  JIxdariaLabel passwordLabel = new JIxdariaLabel((new StringBuffer()).append(UIRes.res.getMessage("MYSQL_PASSWORD")).append(" :").toString());
  
  TextField usernameField = new TextField();
  
  StyledPasswordField passwordField = new StyledPasswordField();
  
  BorderLayout hostLayout = new BorderLayout(8, 0);
  
  JPanel hostFieldsPanel = new JPanel();
  
  GridLayout hostFieldsGrid = new GridLayout(0, 1, 0, 2);
  
  JIxdariaLabel hostLabel = new JIxdariaLabel((new StringBuffer()).append(UIRes.res.getMessage("HOST")).append(" :").toString());
  
  JIxdariaLabel portLabel = new JIxdariaLabel((new StringBuffer()).append(UIRes.res.getMessage("PORT")).append(" :").toString());
  
  TextField hostField = new TextField();
  
  TextField portField = new TextField();
  
  JPanel portPanel = new JPanel();
  
  BorderLayout portLayout = new BorderLayout(8, 0);
  
  SideLineBorder hostBorder = new SideLineBorder();
  
  BorderLayout pathLayout = new BorderLayout(0, 2);
  
  JIxdariaLabel pathLabel = new JIxdariaLabel((new StringBuffer()).append(UIRes.res.getMessage("PATH_TO_FILE", "mysqldump")).append(" :").toString());
  
  DirectoryChooserPanel pathChooser = new DirectoryChooserPanel(UIRes.res.getMessage("FILE_CHOOSER_TITLE", "mysqldump"));
  
  SideLineBorder pathBorder = new SideLineBorder();
  
  static Class iconClass;
}
