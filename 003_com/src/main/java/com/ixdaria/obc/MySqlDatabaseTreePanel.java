/*
 * Tree panel that lists the MySQL databases of the panel's backup set. createRootNode calls
 * loadDatabases, which connects using the set's host, user name, password and a working path under
 * the set's temp directory, then keeps the returned database names. The root gets one child node
 * for each name. When loading fails, an info dialog shows the error and the panel is emptied. If
 * no names were ever loaded, the root has no children.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.awt.Dialog;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class MySqlDatabaseTreePanel extends BasePanel
{
  /**
   * The class reference is resolved once through classForName and cached in classRef. classRef has
   * no initializer, so the second icon reuses the cached value and nothing resets it in between.
   */
  protected static final Icon serverIcon = new ImageIcon((MySqlDatabaseTreePanel.classRef == null ? (MySqlDatabaseTreePanel.classRef = classForName("com.ixdaria.obc.MySqlDatabaseTreePanel")) : MySqlDatabaseTreePanel.classRef).getResource("/images/node_ex_svr.gif"));

  protected static final Icon databaseIcon = new ImageIcon((MySqlDatabaseTreePanel.classRef == null ? (MySqlDatabaseTreePanel.classRef = classForName("com.ixdaria.obc.MySqlDatabaseTreePanel")) : MySqlDatabaseTreePanel.classRef).getResource("/images/node_ex_db.gif"));

  Dialog parentDialog = null;

  Collection databaseNames = null;

  public MySqlDatabaseTreePanel(Dialog parentDialog)
  {
    this.parentDialog = parentDialog;
  }

  protected final void loadDatabases()
  {
    String mysqlHost = backupSet.getDbHost();
    String mysqlUsername = backupSet.getDbUsername();
    String mysqlPassword = backupSet.getDbPassword();
    String mysqlbinaryPath = backupSet.getTempDir();
    String setId = backupSet.getId();

    // The working path is the set id under the temp directory; for example, temp directory /tmp
    // and set id 42 give the absolute path /tmp/42.
    File backupFile = new File(mysqlbinaryPath);
    File dbsubDir = new File(backupFile, setId);
    String defaultPath = dbsubDir.getAbsolutePath();

    try
    {
      MySqlConnector connector = new MySqlConnector(mysqlHost, mysqlUsername, mysqlPassword, defaultPath, System.currentTimeMillis(), this.backupSet, new BackupSetEvent());

      this.databaseNames = connector.listDatabases();

      return;
    }
    catch(Exception localException)
    {
      ActionHandler4.showInfoDialog(this.parentDialog, localException.getMessage());

      // On failure all components are removed and the panel is made non-opaque, while
      // databaseNames keeps its previous value.
      removeAll();
      setOpaque(false);
    }
  }

  protected final FileTreeNode createRootNode()
  {
    loadDatabases();

    String rootPath = "MySQL";
    File rootNodeFile = new File(rootPath);

    // The root node passes true as the last argument, and each database node passes false.
    ExclusiveNode rootNode = new ExclusiveNode(this, rootNodeFile, this.backupSet, serverIcon, rootPath, true);

    if (this.databaseNames == null)
    {
      return rootNode;
    }

    Iterator localIterator = this.databaseNames.iterator();
    while (localIterator.hasNext())
    {
      String databaseName = (String)localIterator.next();
      // Each database node's file is its name under the relative path MySQL, for example
      // MySQL/sales.
      File databaseFile = new File(rootNodeFile, databaseName);
      ExclusiveNode databaseNode = new ExclusiveNode(this, databaseFile, this.backupSet, databaseIcon, databaseName, false);

      rootNode.add(databaseNode);
    }

    return rootNode;
  }

  static Class classRef;
  /**
   * A missing class is rethrown as NoClassDefFoundError carrying the original message.
   */
  static final Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException localClassNotFoundException)
    {
      throw new NoClassDefFoundError(localClassNotFoundException.getMessage());
    }
  }
}
