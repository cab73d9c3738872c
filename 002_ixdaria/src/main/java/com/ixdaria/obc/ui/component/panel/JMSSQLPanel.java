/*
 * Edits the SQL Server connection of a backup set: server name, login ID and password. setSettings
 * loads these from the set and fills the server list with the local host name and the instances
 * found with the stored login. applyToSettings writes them back, and does nothing until
 * setSettings has supplied a set. The field shows the real password only while it has focus and a
 * fixed mask otherwise, so the value itself is kept in the password member, which the focus and
 * document listeners keep up to date.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.afc.microsoft.SQLServerMgr;
import com.ixdaria.afc.ui.JIxdariaComboBox;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JIxdariaPasswordField;
import com.ixdaria.afc.ui.JIxdariaTextField;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;
import com.ixdaria.encryptedio.BackupEvent;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.PanelBorder;
import com.ixdaria.encryptedio.SQLServerBackupManager;
import com.ixdaria.obc.ui.Messages;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

public class JMSSQLPanel extends JDefaultTitledLineBorderPanel
{
	// Titled bar icon
	private static Icon mssqlTitleIcon =
	  new ImageIcon(JMSSQLPanel.class.getResource("/images/subtitle_app_mssql.gif"));
  
  protected BackupEvent[] versions = null;
  protected BackupSet settings = null;
  /**
   * The password applyToSettings saves; it never reads the field, which holds the mask whenever it
   * lacks focus.
   */
  protected String password = "";
  /**
   * False while the panel itself rewrites the password field in setSettings or in the focus
   * handlers, true otherwise.
   */
  protected boolean updatingPassword = true;

  BorderLayout thisBorderLayout = new BorderLayout();

  JPanel jMSSQLCPanel = new JPanel();

  JPanel jServerPanel = new JPanel();

  BorderLayout MSSQLCBorderLayout = new BorderLayout();

  JPanel jLoginPanel = new JPanel();

  JIxdariaLabel jServerLabel = new JIxdariaLabel(Messages.bundle.getMessage("SERVER")
          + " :");

  BorderLayout serverBorderLayout = new BorderLayout(8, 0);

  JIxdariaComboBox jServerComboBox = new JIxdariaComboBox();

  BorderLayout jLoginBorderLayout = new BorderLayout(8, 0);

  PanelBorder loginPanelBorder = new PanelBorder();

  JPanel wLoginPanel = new JPanel();

  GridLayout jWLoginGridLayout = new GridLayout(0, 1, 0, 2);

  JIxdariaLabel jLoginIDLabel = new JIxdariaLabel(Messages.bundle
          .getMessage("LOGIN_ID") + " :");

  JIxdariaLabel jLoginPasswordLabel = new JIxdariaLabel(Messages.bundle
          .getMessage("LOGIN_PASS") + " :");

  JPanel jCLoginPanel = new JPanel();

  GridLayout cLoginGridLayout = new GridLayout(0, 1, 0, 2);

  JIxdariaTextField jLoginIDTextField = new JIxdariaTextField();

  JIxdariaPasswordField jLoginPasswordField = new JIxdariaPasswordField();

  public JMSSQLPanel()
  {
    super(null, mssqlTitleIcon);

    try
    {
      initLayout();
      addListeners();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void initLayout()
  {
    this.setLayout(thisBorderLayout);

    jMSSQLCPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
    
    jMSSQLCPanel.setOpaque(false);
    jMSSQLCPanel.setLayout(MSSQLCBorderLayout);
    jServerPanel.setLayout(serverBorderLayout);
    jLoginPanel.setLayout(jLoginBorderLayout);
    wLoginPanel.setLayout(jWLoginGridLayout);
    jCLoginPanel.setLayout(cLoginGridLayout);
    jLoginPanel.setBorder(loginPanelBorder);
    jLoginPanel.setOpaque(false);
    jServerPanel.setOpaque(false);
    wLoginPanel.setOpaque(false);
    jCLoginPanel.setOpaque(false);

    // Editable so that a server missing from the list can be typed in.
    jServerComboBox.setEditable(true);

    this.add(jMSSQLCPanel, BorderLayout.NORTH);

    jMSSQLCPanel.add(jServerPanel, BorderLayout.NORTH);
    jMSSQLCPanel.add(jLoginPanel, BorderLayout.CENTER);
    jLoginPanel.add(wLoginPanel, BorderLayout.WEST);
    wLoginPanel.add(jLoginIDLabel);
    wLoginPanel.add(jLoginPasswordLabel);

    jServerPanel.add(jServerLabel, BorderLayout.WEST);
    jServerPanel.add(jServerComboBox, BorderLayout.CENTER);

    jLoginPanel.add(jCLoginPanel, BorderLayout.CENTER);
    jCLoginPanel.add(jLoginIDTextField);
    jCLoginPanel.add(jLoginPasswordField);
  }

  private void addListeners()
  {
    jLoginPasswordField.addFocusListener(new JMSSQLPanelFocusListener(this));
    jLoginPasswordField.getDocument().addDocumentListener(new JMSSQLPanelDocumentListener(this));
  }

  protected void onPasswordChanged(DocumentEvent e)
  {
    // Typing before any set is loaded is not recorded in password.
    if (settings == null)
    {
      return;
    }

    password = new String(jLoginPasswordField.getPassword());
  }

  // The real password is only shown while the field has the focus
  protected synchronized void onPasswordFocusGained(FocusEvent e)
  {
    updatingPassword = false;
    // Swaps the mask for the stored password so the real value is what gets edited.
    jLoginPasswordField.setText(password);
    updatingPassword = true;
  }

  /**
   * Mirrors onPasswordFocusGained: the field goes back to the fixed mask while updatingPassword is
   * held false.
   */
  protected synchronized void onPasswordFocusLost(FocusEvent e)
  {
    updatingPassword = false;
    jLoginPasswordField.setText("*******");
    updatingPassword = true;
  }

  public void applyToSettings()
  {
    if (settings == null)
    {
      return;
    }

    String serverName = "";
    // Reading the editor item rather than the selected item picks up text typed into the editable
    // combo; a null item is saved as an empty name.
    Object server = jServerComboBox.getEditor().getItem();

    if (server != null)
    {
      serverName = server.toString();
    }

    settings.setServerName(serverName);
    settings.setLoginId(jLoginIDTextField.getText());
    settings.setLoginPassword(password);
  }

  public void setSettings(BackupSet settings)
  {
    String serverName = "";
    String userName = "";
    // Held false for the whole reload and set true again only after the mask has been written at
    // the end.
    updatingPassword = false;
    this.settings = settings;
    // Clearing password and the list first means a null set leaves none of the previous set's
    // entries or password behind.
    password = "";
    jServerComboBox.removeAllItems();

    if (settings != null)
    {
      serverName = settings.getServerName();
      userName = settings.getLoginId();
      password = settings.getLoginPassword();
    }

    try
    {
      // The local host name comes first, then the instances found with the stored login. A failure
      // while creating the manager or listing stops the listing silently and keeps the entries
      // already added.
      SQLServerBackupManager mgr = new SQLServerBackupManager();
      String hostname = mgr.getHostName2();
      jServerComboBox.addItem(hostname);
      Iterator iter = mgr.listInstances(userName, password).iterator();

      while (iter.hasNext())
      {
        Object obj = iter.next();

        if (!(obj instanceof SQLServerMgr.SQLInstance))
        {
          continue;
        }

        SQLServerMgr.SQLInstance sqlinstnce =
                (SQLServerMgr.SQLInstance) obj;
        jServerComboBox.addItem(sqlinstnce.getInstanceName());
      }
    }
    catch (Throwable t)
    {
    }

    // Selected index -1 when no name is stored. Otherwise the stored name is selected; because the
    // combo is editable, this works even if the name is not among the listed entries.
    if (serverName == null || "".equals(serverName))
    {
      jServerComboBox.setSelectedIndex(-1);
    }
    else
    {
      jServerComboBox.setSelectedItem(serverName);
    }

    jLoginIDTextField.setText(userName);
    jLoginPasswordField.setText("*******");
    updatingPassword = true;
  } // setSettings
}
