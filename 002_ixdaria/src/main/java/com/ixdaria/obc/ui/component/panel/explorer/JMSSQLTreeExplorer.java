/*
 * createRootNode first runs loadInstances, which normalises the set's server instance, writes it
 * back, and fills defaultInstance and instances. It then hangs one subtree per instance under a
 * root labelled with defaultInstance, and adds nodes for saved paths that no listed instance or
 * database produced. The serverManager made in loadInstances is later used by addInstanceNodes,
 * showLeafPopup and setRecoveryModel, so those depend on createRootNode having run. The
 * recovery-model submenu is built once in the constructor and re-synchronised with the server each
 * time a database node's popup opens.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.SQLServerMgr;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.encryptedio.SQLServerBackupManager;
import com.ixdaria.obc.core.ObcLog;
import com.ixdaria.obc.ui.Dialogs;
import com.ixdaria.obc.ui.FontDefaults;
import com.ixdaria.obc.ui.Messages;

import java.awt.Dialog;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Tree explorer that lists the Microsoft SQL Server instances and databases
 * and lets the user change a database's recovery model.
 */
public class JMSSQLTreeExplorer extends JTreeExplorer
{
	protected static final Icon SQLServerIcon =  new ImageIcon(JMSSQLTreeExplorer.class.getResource("/images/" + "fs16_server.png"));
	protected static final Icon InstanceIcon = new ImageIcon(JMSSQLTreeExplorer.class.getResource("/images/node_ex_sg.gif"));
	protected static final Icon DatabaseIcon = new ImageIcon(JMSSQLTreeExplorer.class.getResource("/images/node_ex_db.gif"));

	JMenu cRMMenu = new JMenu(Messages.bundle.getMessage("RECOVERY_MODEL"));
	JRadioButtonMenuItem cmi_RM_Full = new JRadioButtonMenuItem(Messages.bundle.getMessage("MSSQL_FULL"));
	JRadioButtonMenuItem cmi_RM_BulkLogged = new JRadioButtonMenuItem(Messages.bundle.getMessage("MSSQL_BULK_LOGGED"));
	JRadioButtonMenuItem cmi_RM_Simple = new JRadioButtonMenuItem(Messages.bundle.getMessage("MSSQL_SIMPLE"));
	/**
	 * Puts the three items in one ButtonGroup so that only one can be checked; clearSelection is
	 * used when the server reports another model.
	 */
	ButtonGroup recoveryModelGroup = null;

	/**
	 * Stays null until loadInstances runs with a backup set present.
	 */
	SQLServerBackupManager serverManager = null;
	/**
	 * Holds SQLServerMgr.SQLInstance entries. If the listing returns null it stays null, and
	 * createRootNode then returns a bare root.
	 */
	ArrayList instances = null;
	/**
	 * Host part of the instance name, used both in the root label and as the second segment of
	 * every node path.
	 */
	String defaultInstance = "";
	
	Dialog owner = null;

	public JMSSQLTreeExplorer(Dialog _owner, boolean inAdvMode)
	{
		super(inAdvMode);
		owner = _owner;
		disabledNodeMessage = Messages.bundle.getMessage("NOT_NECESSARY_TO_BACK_UP_TEMPDB");
		createRecoveryModelMenu();
	}
	
	private void loadInstances()
	{
		// Without a backup set the fields keep their previous values, which on the first build
		// leaves instances null.
		if (backupSet == null)
		{
			return;
		}
		
		try
		{
			serverManager = new SQLServerBackupManager();
			
			String localHost = serverManager.getHostName2();
			// Forward slashes become backslashes before trimming. For example, "/HOST/SQLEXPRESS/"
			// becomes "\HOST\SQLEXPRESS\" and then "HOST\SQLEXPRESS".
			String instanceName = StringUtil.replaceAll(backupSet.getServerInstance(), "/", "\\");
	
			// remove leading "\"
		  while (instanceName.startsWith("\\"))
		  {
		    instanceName = instanceName.substring(1);
		  }
		  
		  // remove trailing "\"
		  while (instanceName.endsWith("\\"))
		  {
		  	instanceName = instanceName.substring(0, instanceName.length() - 1);
		  }
		  
		  // A name that is empty after trimming means the local host; the normalised name is
		  // stored back into the set.
		  if ("".equals(instanceName))
		  {
		  	instanceName = localHost;
		  }
		  
		  backupSet.setServerInstance(instanceName);
		  
		  // A name equal to the local host lists every instance, then keeps only those flagged
		  // local.
		  if (localHost.equals(instanceName))
		  {
		  	defaultInstance = localHost;
		    instances = serverManager.listInstances(backupSet.getLoginUser(), backupSet.getLoginPassword());
		    
		    if (instances != null)
		    {
		    	ArrayList localHostInstances = new ArrayList();
		    	
			    for (int i = 0; i < instances.size(); i++)
			    {
			      SQLServerMgr.SQLInstance instance = (SQLServerMgr.SQLInstance)instances.get(i);
			      if (instance.isLocal())
			      {
			      	localHostInstances.add(instance);
			      }
			    }
			    instances = localHostInstances;
		    }
		  }
		  else
		  {
		  	// A single named instance. "DBHOST\SQLEXPRESS" gives defaultInstance "DBHOST", "." or
		  	// any name containing "(" gives the local host, and a plain "DBHOST" gives itself.
		  	int p = instanceName.indexOf("\\");
		  	if (p != -1)
		  	{
		  		defaultInstance = instanceName.substring(0, p);
		  	}
		  	else if (".".equals(instanceName) || instanceName.indexOf("(") != -1)
		  	{
		  		defaultInstance = localHost;
		  	}
		  	else
		  	{
		  		defaultInstance = instanceName;
		  	}
	
		  	boolean isLocal = false;
		  	if (localHost.equals(defaultInstance))
		  	{
		  		isLocal = true;
		  	}
		  	
		    // The instance keeps its full name and counts as local only when its host part equals
		    // the local host name.
		    SQLServerMgr.SQLInstance instance = new SQLServerMgr.SQLInstance(instanceName, isLocal);
		    instances = new ArrayList();
		    instances.add(instance);
		  }
		}
		catch(Throwable e)
		{
			// The tree is cleared on any failure, but createRootNode still goes on with whatever
			// the fields hold.
			Dialogs.showMessage(owner, e.getMessage());
			removeAll();
			setOpaque(false);
		}
	}
	
  protected ExplorerNode2 createRootNode()
  {
  	loadInstances();
  	
  	// root node
  	String serverStr = "Microsoft SQL Server";
  	File server = new File(serverStr);
  	// For example, with defaultInstance "HOST" the root's file is "Microsoft SQL Server"/"HOST"
  	// and its label is "Microsoft SQL Server (HOST)".
  	File instance = new File(server, defaultInstance);
  	SqlDatabaseNode rootNode = new SqlDatabaseNode(this, instance, backupSet,
  			SQLServerIcon, serverStr + " (" + defaultInstance + ")", 
        true, true, isMultiCheck());
    
    // When no instance is known, the saved selections are not examined at all.
    if (instances == null || instances.size() == 0)
    {
    	return rootNode;
    }
    
  	// Records the full name of each listed instance, even one whose database listing failed or was
  	// empty.
  	ArrayList childNodeList = new ArrayList();
    ArrayList selectedItmes = new ArrayList(backupSet.getSelectedSources());
    selectedItmes.addAll(backupSet.getDeselectedSources());
    
    // sql server instances node
    for (int i = 0; i < instances.size(); i++)
    {
    	SQLServerMgr.SQLInstance instance2 = (SQLServerMgr.SQLInstance)instances.get(i);
    	addInstanceNodes(rootNode, instance2, selectedItmes);
    	childNodeList.add(instance2.getInstanceName());
    }
    
    // check unselectable nodes
    for (int i = 0; i < selectedItmes.size(); i++)
    {
    	Object obj = selectedItmes.get(i);
    	if (obj instanceof String)
    	{
    		String selectedItem = (String)obj;
    		
    		// On Windows, "Microsoft SQL Server\HOST\SQLEXPRESS\sales" matches the prefix
    		// "Microsoft SQL Server\HOST\", and its next segment, "SQLEXPRESS", is taken as the
    		// instance.
    		String prefix = serverStr + File.separator + defaultInstance + File.separator;
    		if (selectedItem.startsWith(prefix))
    		{
			    int pos = selectedItem.indexOf(File.separator, prefix.length());
			    String disabledInstance = selectedItem.substring(prefix.length(), 
			    		pos < 0 ? selectedItem.length() : pos);
			    
			    // With the default instance listed, its databases hang directly under the root, so
			    // a path with nothing below its first part names one of them, not an instance.
			    if ("".equals(disabledInstance) || (pos < 0 && childNodeList.contains(defaultInstance)))
			    {
			    	continue;
			    }
			    
			    // The lookup uses defaultInstance plus separator plus name, because the list holds
			    // full instance names.
			    if (!childNodeList.contains(defaultInstance + File.separator + disabledInstance))
				  {
			    	// Gives a saved path an instance node even when the server did not list that
			    	// instance, so the selection stays visible.
			    	SqlDatabaseNode diabledInstanceNode = new SqlDatabaseNode(this,
									       												new DirectoryAwareFile(prefix + disabledInstance, true),
									       												backupSet, InstanceIcon, disabledInstance, 
									       												true, true, isMultiCheck());
			      rootNode.add(diabledInstanceNode);
			      
			      // databases
			      addDatabaseNodes(diabledInstanceNode, disabledInstance, selectedItmes, new ArrayList());
			      // Recording the name stops a second saved path under the same instance from
			      // adding another node.
			      childNodeList.add(defaultInstance + File.separator + disabledInstance);
		      }
    		}
    	}
    }

    return rootNode;
  }
  
  /**
   * Adds a node for each saved path under defaultInstance and instanceName that is not already in
   * childNodeList. Everything after the prefix is taken as one name, so a deeper path becomes a
   * single node. Each name added is recorded, so duplicate saved paths give one node.
   */
  private void addDatabaseNodes(SqlDatabaseNode instanceNode, String instanceName, ArrayList selectedItmes, ArrayList childNodeList)
  {
  	// check unselectable nodes
  	for (int i = 0; i < selectedItmes.size(); i++)
  	{
  		Object obj = selectedItmes.get(i);
  		if (obj instanceof String)
  		{
    		String selectedItem = (String)obj;

    		// For example, with HOST and SQLEXPRESS the prefix is "Microsoft SQL
    		// Server\HOST\SQLEXPRESS\" on Windows, and "...\SQLEXPRESS\sales" yields "sales".
    		String prefix = "Microsoft SQL Server" + File.separator + defaultInstance + File.separator + instanceName + File.separator;
    		if (selectedItem.startsWith(prefix))
    		{
    			String disabledDB = selectedItem.substring(prefix.length());
    			if ("".equals(disabledDB))
    			{
    				continue;
    			}
    			
    			if (!childNodeList.contains(disabledDB))
				  {
			      SqlDatabaseNode diabledDBNode = new SqlDatabaseNode(this,
			      																									new DirectoryAwareFile(prefix + disabledDB, false),
			                                                                   backupSet, DatabaseIcon, disabledDB,
			                                                                   false, true, isMultiCheck()
			                                                                   );
			      // These nodes get no database object, so showLeafPopup leaves the recovery-model
			      // selection as it was for them.
			      diabledDBNode.setInstanceName(instanceName);
			      instanceNode.add(diabledDBNode);
			      
			      childNodeList.add(disabledDB);
		    	}
    		}
  		}
  	}
  }
  
  protected void addInstanceNodes(SqlDatabaseNode rootNode, SQLServerMgr.SQLInstance instance, ArrayList selectedItmes)
  {
  	ArrayList dbList = null;
  	String instanceName = instance.getInstanceName();
  	
		try
		{
	    // A listing failure shows the message and adds nothing for this instance, not even its
	    // node.
	    dbList = serverManager.listDatabases(backupSet.getLoginUser(), backupSet.getLoginPassword(), instanceName);
		}
		catch(Exception e)
		{
			Dialogs.showMessage(owner, e.getMessage());
			return;
		}
	    
    // An empty listing likewise adds no instance node, and its saved paths are then not added
    // under it.
    if(dbList == null || dbList.size() == 0)
    {
    	return;
    }

  	ArrayList addedDbList = new ArrayList();
  	
    SqlDatabaseNode dbListNode;
    // Strips defaultInstance and then one separator. A name equal to defaultInstance becomes
    // empty, so its databases hang directly from the root; for example, "HOST\SQLEXPRESS" with
    // defaultInstance "HOST" becomes "SQLEXPRESS".
    String showingInstanceName = StringUtil.replace(StringUtil.replace(instanceName, defaultInstance, "", 1), File.separator, "", 1);
    // The root's file, "Microsoft SQL Server"/defaultInstance, is the parent of every database
    // path built below.
    File file = (File)rootNode.getUserObject();
    
    if("".equals(showingInstanceName))
    {
    	dbListNode = rootNode;
    }
    else
    {
    	file = new File(file, showingInstanceName);
    	dbListNode = new SqlDatabaseNode(this, file, backupSet, InstanceIcon, showingInstanceName, true, true, isMultiCheck());
      rootNode.add(dbListNode);
    }
    
    for (int i = 0; i < dbList.size(); i++)
    {
    	Object o = dbList.get(i);
    	// List entries that are not SQLServerMgr.SQLDataBase are ignored.
    	if (o instanceof SQLServerMgr.SQLDataBase)
    	{
		    String dbName = ((SQLServerMgr.SQLDataBase)o).getDataBaseName();
		    File dbFile = new File(file, dbName);
		      SqlDatabaseNode selectableNode = new SqlDatabaseNode(this, dbFile, backupSet,
		          DatabaseIcon, dbName, false, true, isMultiCheck());
		      // Only listed databases carry a database object, which showLeafPopup needs in order
		      // to read the recovery model.
		      selectableNode.setDatabase((SQLServerMgr.SQLDataBase)o);
		      // The full instance name is kept here, not the display name, because server calls go
		      // through it.
		      selectableNode.setInstanceName(instanceName);
		      
		      dbListNode.add(selectableNode);
		      addedDbList.add(dbName);
		    }
    }
    
    // check unselectable nodes
    addDatabaseNodes(dbListNode, showingInstanceName, selectedItmes, addedDbList);
  }

 	/**
 	 * Runs from the constructor, so leafPopupMenu must already exist by then. The separator and
 	 * then the submenu are appended to the leaf popup.
 	 */
 	protected void createRecoveryModelMenu()
  {
		recoveryModelGroup = new ButtonGroup();
  	recoveryModelGroup.add(cmi_RM_Full);
  	recoveryModelGroup.add(cmi_RM_Simple);
  	recoveryModelGroup.add(cmi_RM_BulkLogged);
  	
  	leafPopupMenu.addSeparator();
    
    cmi_RM_Full.addActionListener(new JMSSQLPopupFullListener(this));
    cmi_RM_Full.setFont(FontDefaults.defaultFont);
    cRMMenu.add(cmi_RM_Full);

    cmi_RM_BulkLogged.addActionListener(new BulkLoggedActionListener(this));
    cmi_RM_BulkLogged.setFont(FontDefaults.defaultFont);
    cRMMenu.add(cmi_RM_BulkLogged);
    
    cmi_RM_Simple.addActionListener(new SimpleActionListener(this));
    cmi_RM_Simple.setFont(FontDefaults.defaultFont);
    cRMMenu.add(cmi_RM_Simple);
        
    leafPopupMenu.add(cRMMenu);
  }  

	/**
	 * For a node carrying a database, the server is queried each time the popup opens and the
	 * matching item is checked. An unrecognised answer clears the group, while nodes without a
	 * database keep the previous selection.
	 */
	protected void showLeafPopup(MouseEvent e, ExplorerNode2 treeNode)
	{
		if (treeNode instanceof SqlDatabaseNode)
		{
			SQLServerMgr.SQLDataBase sqlDatabase = ((SqlDatabaseNode)treeNode).getDatabase();
	
			if (sqlDatabase != null)
			{
				String recoveryModel = serverManager.getRecoveryModel(((SqlDatabaseNode)treeNode).getInstanceName(), backupSet.getLoginUser(), backupSet.getLoginPassword(), sqlDatabase);
				// With logging enabled, the instance and recovery model are printed under the
				// node's file name.
				if (ObcLog.enabled)
				{
					Object obj = ((SqlDatabaseNode)treeNode).getUserObject();
					if (obj != null && obj instanceof File)
					{
						String dbname = ((File)obj).getName();
						System.out.println("Instance (" + dbname + "): " + ((SqlDatabaseNode)treeNode).getInstanceName());
						System.out.println("Recovery model (" + dbname + "): " + recoveryModel);
					}
				}
				
				if ("FULL".equals(recoveryModel))
				{
					cmi_RM_Full.setSelected(true);
				}
				else if ("SIMPLE".equals(recoveryModel))
				{
					cmi_RM_Simple.setSelected(true);
				}
				else if ("BULK_LOGGED".equals(recoveryModel))
				{
					cmi_RM_BulkLogged.setSelected(true);
				}
				else
				{
					recoveryModelGroup.clearSelection();
				}
			}
		}
		
		super.showLeafPopup(e, treeNode);
	}
	
	protected void setRecoveryModel(String instanceName, SQLServerMgr.SQLDataBase db, String recoveryModel)
	{
		if (instanceName == null || db == null)
		{
			return;
		}
		
		// Only the three model names pass this check; anything else, null included, returns
		// without a call.
		if (!"FULL".equals(recoveryModel) && !"BULK_LOGGED".equals(recoveryModel) && !"SIMPLE".equals(recoveryModel))
		{
			return;
		}
		
		// No server call is made when the database's recorded mode already matches the request.
		if (recoveryModel.equals(db.getMode()))
		{
			return;
		}
		
		// Uses the serverManager created by loadInstances, so it relies on the tree having been
		// built.
		serverManager.setRecoveryModel(instanceName, backupSet.getLoginUser(), backupSet.getLoginPassword(), db, recoveryModel);
	}
}
