/*
 * Shows a tree of database instances and their databases for a backup set, with a popup menu to
 * view and change a database's recovery model. `createRootNode` calls `loadInstances`, which
 * normalises the set's instance name, decides which instances to list and creates `sqlService`. It
 * then builds a root node, a group node per named instance and a leaf per database.
 * `addInstanceNode`, `preparePopup` and `setRecoveryModel` all use `sqlService`, so they depend on
 * `loadInstances` having run with a non-null backup set.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.SQLServerMgr;

import java.awt.Dialog;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

public class MssqlRecoveryTreePanel extends BasePanel
{
	protected static final Icon serverIcon = new ImageIcon(MssqlRecoveryTreePanel.class.getResource("/images/fs16_server.png"));
	
	protected static final Icon storageGroupIcon = new ImageIcon(MssqlRecoveryTreePanel.class.getResource("/images/node_ex_sg.gif"));

	protected static final Icon databaseIcon = new ImageIcon(MssqlRecoveryTreePanel.class.getResource("/images/node_ex_db.gif"));
	
	JMenu recoveryMenu = new JMenu(UIRes.res.getMessage("RECOVERY_MODEL"));
	JRadioButtonMenuItem fullModeItem = new JRadioButtonMenuItem(UIRes.res.getMessage("MSSQL_FULL"));
	JRadioButtonMenuItem bulkLoggedModeItem = new JRadioButtonMenuItem(UIRes.res.getMessage("MSSQL_BULK_LOGGED"));
	JRadioButtonMenuItem simpleModeItem = new JRadioButtonMenuItem(UIRes.res.getMessage("MSSQL_SIMPLE"));	
	
	/**
	 * Assigned only in `loadInstances`.
	 */
	ProgressTask sqlService = null;
	
	/**
	 * Holds the local instances when the default instance is chosen, otherwise a single instance
	 * built from the configured name.
	 */
	ArrayList instances = null;
	
	String instanceName = "";
	
	Dialog dialog = null;

	/**
	 * @param dialog  
	 */
	public MssqlRecoveryTreePanel(Dialog dialog)
	{
		this.dialog = dialog;
		hintMessage = UIRes.res.getMessage("NOT_NECESSARY_TO_BACK_UP_TEMPDB");
		initRecoveryMenu();
	}

	private final void loadInstances()
	{
		// Without a backup set nothing is loaded, and `sqlService`, `instances` and `instanceName`
		// keep their current values.
		if (backupSet == null)
		{
			return;
		}
		
		try
		{
			sqlService = new ProgressTask();
			
			String defIns = sqlService.getDefaultInstanceName();
			
			// Turns "/" into "\" and trims backslashes from both ends, so "/HOST/NAMED/" becomes
			// "HOST\NAMED"; an empty result falls back to the default instance name. The
			// normalised value is written back to the set.
			String instance = StringUtil.replaceAll(backupSet.getSqlInstance(), "/", "\\");
			
			while (instance.startsWith("\\"))
			{
				instance = instance.substring(1);
			}
			
			while (instance.endsWith("\\"))
			{
				instance = instance.substring(0, instance.length() - 1);
			}
				
			if ("".equals(instance)) 
			{			
				instance = defIns;
			}
			
			backupSet.setSqlInstance(instance);
			
			if (defIns.equals(instance))
			{
				instanceName = defIns;
				// The default case queries every instance with the set's credentials and keeps
				// only those that report themselves local.
				instances = sqlService.getInstances(backupSet.getUsername(), backupSet.getPassword());
				
				// Keep only the local instances.
				if (instances != null) 
				{
					ArrayList tmp1 = new ArrayList();
					for (int i = 0; i < instances.size(); i++) 
					{
						SQLServerMgr.SQLInstance ins = (SQLServerMgr.SQLInstance) instances.get(i);
						if (ins.isLocal()) 
						{
							tmp1.add(ins);
						}
					}
					instances = tmp1;
				}

			}
			else
			{
				// The label is the text before the first backslash ("HOST\NAMED" gives "HOST"). A
				// name without a backslash is used whole unless it is "." or contains "(", in
				// which case the default name is used.
				int pos = instance.indexOf("\\");
				if (pos != -1) 
				{
					instanceName = instance.substring(0, pos);
				}
				else if (!".".equals(instance) && instance.indexOf("(") == -1)
				{
					instanceName = instance;
				}
				else
				{
					instanceName = defIns;
				}
				
				boolean def = false;
				if (defIns.equals(instanceName))
				{
					def = true;
				}
				
				SQLServerMgr.SQLInstance sQLInstance = new SQLServerMgr.SQLInstance(instance, def);
				instances = new ArrayList();
				instances.add(sQLInstance);
			}						
		}
		catch (Throwable e)
		{
			// Any failure shows its message and empties the panel, leaving earlier instance data
			// as it was.
			ActionHandler4.showInfoDialog(dialog, e.getMessage());
			this.removeAll();
			this.setOpaque(false);
		}	
	}

	protected final FileTreeNode createRootNode()
	{
		loadInstances();		
		
		String rootName = "Microsoft SQL Server";
		File rootNodeFile = new File(rootName);
		File instancePathFile = new File(rootNodeFile, instanceName);
		// The root's user object is a path of the fixed root label and `instanceName`, and its
		// label shows the instance name in parentheses.
		SQLDatabaseNode rootNode = new SQLDatabaseNode(this, instancePathFile, backupSet, serverIcon, new StringBuffer().append(rootName).append(" (").append(instanceName).append(")").toString(), true, true);
		// Both branches return the same root; children are added only when instances were found.
		if (this.instances != null && this.instances.size() > 0)
		{
			for (int i = 0; i < this.instances.size(); i++)
			{
				addInstanceNode(rootNode, (SQLServerMgr.SQLInstance) this.instances.get(i));
			}
			
			return rootNode;
		}
		else
		{
			return rootNode;
		}
	}

	/**
	 * @param rootNode   
	 * @param instanceA  
	 */
	protected final void addInstanceNode(SQLDatabaseNode rootNode, SQLServerMgr.SQLInstance instanceA)
	{
		String inst = instanceA.getInstanceName();

		// try to connect to SQL Server			

		ArrayList al = null;

		try
		{
			// On failure the message is shown and this instance gets no nodes.
			al = sqlService.getDatabases(backupSet.getUsername(), backupSet.getPassword(), inst);
		}
		catch (Exception e)
		{
			ActionHandler4.showInfoDialog(dialog, e.getMessage());
			return;
		}

		if (al != null && al.size() > 0)
		{
			// Strips the first occurrence of `instanceName` and then the first separator.
			// "HOST\NAMED" under label "HOST" gives "NAMED" and a group node; an instance equal to
			// the label gives "" and its databases go straight under the root.
			String name = StringUtil.replace(inst, instanceName, "", 1);
			name = StringUtil.replace(name, File.separator, "", 1);
			File nodePathFile = (File) rootNode.getUserObject();
			File sgPathFile = nodePathFile;
			SQLDatabaseNode pathNode = null;
			if ("".equals(name))
			{
				pathNode = rootNode;
			}
			else
			{
				sgPathFile = new File(nodePathFile, name);
				pathNode = new SQLDatabaseNode(this, sgPathFile, backupSet, storageGroupIcon, name, true, true);
				rootNode.add(pathNode);
			}
			for (int i = 0; i < al.size(); i++)
			{
				Object obj = al.get(i);
				// Only database items become leaves; each leaf stores its database and the full
				// instance name through `setDatabaseName`.
				if (obj instanceof SQLServerMgr.SQLDataBase)
				{
					name = ((SQLServerMgr.SQLDataBase) obj).getDataBaseName();
					File pathFile = new File(sgPathFile, name);
					SQLDatabaseNode node = new SQLDatabaseNode(this, pathFile, backupSet, databaseIcon, name, false, true);
					node.setDatabase((SQLServerMgr.SQLDataBase) obj);
					node.setDatabaseName(inst);
					pathNode.add(node);
				}
			}

		}
	}
	
	protected final void initRecoveryMenu()
	{	
		// The button group keeps at most one of the three recovery models selected.
		ButtonGroup bg = new ButtonGroup();
		bg.add(fullModeItem);
		bg.add(simpleModeItem);
		bg.add(bulkLoggedModeItem);
		
	    popupMenu.addSeparator();
	    
	    fullModeItem.addActionListener(new FullBackupListener(this));   
	  	fullModeItem.setFont(DialogResources.defaultFont);
	  	recoveryMenu.add(fullModeItem);
	  	bulkLoggedModeItem.addActionListener(new BulkLoggedActionListener(this));
	  	bulkLoggedModeItem.setFont(DialogResources.defaultFont);
	  	recoveryMenu.add(bulkLoggedModeItem);
	  	simpleModeItem.addActionListener(new SimpleModeActionListener(this));
	  	simpleModeItem.setFont(DialogResources.defaultFont);
	  	recoveryMenu.add(simpleModeItem);
	  	
	  	popupMenu.add(recoveryMenu);
		
	}

	// Selects the menu item matching the recovery model of the clicked database node
	protected final void preparePopup(MouseEvent e, FileTreeNode node)
	{
		if (node instanceof SQLDatabaseNode)
		{
			SQLServerMgr.SQLDataBase db = ((SQLDatabaseNode)node).getDatabase();
			if (db != null)
			{
				// The model is queried again each time a popup is prepared, so the check mark
				// shows the current server state.
				String mode = sqlService.getRecoveryModel(((SQLDatabaseNode)node).getDatabaseName(), backupSet.getUsername(), backupSet.getPassword(), db);
	
				if (IdMapping.debugEnabled)
				{
					Object obj = ((SQLDatabaseNode)node).getUserObject();
					if (obj != null && (obj instanceof File)) 
					{
						String instName = ((File) obj).getName();
						System.out.println(new StringBuffer().append("Instance (").append(instName).append("): ").append(((SQLDatabaseNode)node).getDatabaseName()).toString());
						System.out.println(new StringBuffer().append("Recovery model (").append(instName).append("): ").append(mode).toString());
					}
				}
				
				if ("FULL".equals(mode))
				{
					fullModeItem.setSelected(true);	
				}
				else if ("SIMPLE".equals(mode))
				{
					simpleModeItem.setSelected(true);
				}
				else if ("BULK_LOGGED".equals(mode))
				{
					bulkLoggedModeItem.setSelected(true);
				}
				else
				{
					((DefaultButtonModel) fullModeItem.getModel()).getGroup().clearSelection();
					simpleModeItem.setSelected(false);
					bulkLoggedModeItem.setSelected(false);
				}
			}
		}	
		// Called last so the popup opens with the selection already updated.
		super.preparePopup(e, node);
	}
	
	protected final void setRecoveryModel(String instName, SQLServerMgr.SQLDataBase db, String model)
	{
		// Does nothing for null arguments, for a model outside the three supported ones, or when
		// the model equals the database's current mode; only otherwise is the change sent.
		if (instName == null || db == null)
		{
			return;
		}

		if (!("FULL".equals(model) || "BULK_LOGGED".equals(model) || "SIMPLE".equals(model)))
		{
			return;
		}

		if (model.equals(db.getMode()))
		{
			return;
		}
		
		sqlService.changeRecoveryModel(instName, backupSet.getUsername(), backupSet.getPassword(), db, model);
	}	
}
