/*
 * Backs up Exchange databases through a VSS shadow copy by plugging VSS stages into the
 * BackupSetBase lifecycle. The constructor needs at least one non-null selected database and
 * builds one ExchangeDatabaseManager for the set. prepareBackup may create the second stage, then
 * starts the VSS wrapper and takes the shadow copy. runBackup then builds componentMap, which maps
 * each parent path to its child BackupNode list for store nodes, databases, their files and the
 * saved XML files. logInactiveDatabases records the error state, may create the third stage and
 * finishes the wrapper, and the restorer receives the same componentMap.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.afc.event.BackupEvent;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.microsoft.MSExchangePSManager;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.obc.core.BackupSession;
import com.ixdaria.obc.core.bset.rpc.EndBackup;
import com.ixdaria.obc.core.bset.rpc.RpcParams;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import com.ixdaria.afc.microsoft.MSExchangePSManager$PublicFolderDatabaseNode;

/**
 * Backup set that backs up Microsoft Exchange Server databases using VSS.
 */

public class ExchangeVssBackupSet
	extends BackupSetBase
{
	/**
	 * Created only for Exchange VSS backup types in initVssBackup and stays null otherwise; each
	 * use checks for null.
	 */
	private	ExchangeVssWrapper	vssWrapper = null;
	/**
	 * Built in the constructor, which throws when no non-null database is selected.
	 */
	private	ExchangeDatabaseManager	databaseManager = null;
	/**
	 * Set when listing one database's component files fails; passed to the manager in
	 * logInactiveDatabases.
	 */
	private	boolean	hasErrors = false;
	/**
	 * Parent path to list of child BackupNode copies; null until buildComponentTree runs with
	 * components available, and handed to the restorer as it stands.
	 */
	private	HashMap	componentMap = null;

	public ExchangeVssBackupSet(
		BackupSession session,
		QuotaItem item,
		String backupId,
		String backupType,
		BackupSetEvent event,
		String tempDir)
		throws MSExchangeExpt, IOException
	{
		super(session, item, backupId, backupType, event, tempDir);

		// Only the first non-null selected database matters: it triggers creation of the manager,
		// and the loop stops.
		Iterator itr = item.getSelectedDatabases().iterator();
		while (itr.hasNext())
		{
			String database = (String) itr.next();
			if (database != null)
			{
				// The manager's directory is backupDir/backupName, e.g. /bk and Set1 give
				// /bk/Set1.
				File dir = new File(item.getBackupDir(), item.getBackupName());
				databaseManager = new ExchangeDatabaseManager(
					dir.getAbsolutePath(), this.tempDir, item, eventLog, session);
				break;
			}
		}

		if (databaseManager == null)
		{
			throw new MSExchangeExpt("There are no databases selected in backup set");
		}
	}

	protected void prepareDatabases()
	{
		if (databaseManager != null)
		{
			databaseManager.release();
		}
	}

	protected void initVssBackup()
	{
		// Base setup runs first; the wrapper is only created for Exchange VSS types.
		super.initVssBackup();

		// create the VSS wrapper
		if (MSExchangeBackupManager.isExchangeVSSType(backupSet.getBackupType()))
		{
			try
			{
				String source = backupSet.getServer();
				String name = backupSet.getName();
				String vssName = ExchangeVssWrapper.buildVssName(source, name);

				vssWrapper = new ExchangeVssWrapper(session, vssName, eventLog);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	protected void createFirstStage()
	{
		firstStage = new VssFirstStage(eventLog, backupSet, sessionInfo,
			fileSetInfo, session, dataDir);
	}

	protected void createSecondStage(boolean firstTime)
	{
		secondStage = new VssSecondStage(session, backupSet, secondStageId,
			eventLog, operationInfo, (VssFirstStage) firstStage);
	}

	protected void createThirdStage(boolean firstTime)
	{
		thirdStage = new VssThirdStage(session, backupSet, thirdStageId,
			eventLog, operationInfo, firstTime, backupOptions, fileStage);
	}

	protected void finishBackup()
	{
		BackupContext session_context = session.getBackupContext();
		String prof_name = session_context.getHostName();
		String userName = session_context.getUserName();

		String backupSetName = backupSet.getBackupName();

		try
		{
			// Sends the Exchange end request and stamps the last backup time; a failure is logged
			// and the local end event fires with endMessage either way.
			EndBackup.MSExchange endRequest = new EndBackup.MSExchange(
						prof_name, userName, backupSetName, sessionInfo, serverInfo.getInfo(), endMessage, session);

			endRequest.log(eventLog);

			backupSet.setLastBackupTime(System.currentTimeMillis());
			closeContext(session);

		}
		catch (Exception ex)
		{
			eventLog.fireLogErrorEvent(ex.getMessage());
		}
		eventLog.fireLogEndLocalEvent(endMessage);
	}

	@SneakyThrows
	protected void checkModuleEnabled()
	{
		boolean enabled = isModuleEnabled();
		if (!enabled)
		{
			throw new Exception(messages.getMessage("BS_MSEXCHANGE_MODULE_NOT_ENABLED"));
		}
	}

	protected boolean isModuleEnabled()
	{
		// The && skips reading the server settings when the service is unavailable.
		boolean enabled = (session.isServiceAvailable() &&
					session.getServerSettings().isExchangeEnabled());
		return enabled;
	}

	protected BackupRestorer createRestorer()
		throws IOException
	{
		RestorerExchange restorer = new RestorerExchangeVss(messages, backupSet,
			eventLog, tempDir, isModuleEnabled());
		// componentMap is null here if runBackup never built the tree, e.g. when the backup was
		// skipped.
		restorer.setComponents(componentMap);
		return restorer;
	}

	protected void runBackup()
		throws IOException, InterruptedException, SQLException
	{
		if (skipBackup)
		{
			return;
		}
		if (databaseManager != null)
		{
			buildComponentTree();
		}
		super.runBackup();
	}

	/**
	 * Build the hierarchical structure of the components.
	 */
	private void buildComponentTree()
	{
		if (skipBackup)
		{
			return;
		}

		// Without components from the manager, componentMap is left as it was and no XML files are
		// written.
		HashMap tempComponents = databaseManager.getComponents();
		if (tempComponents == null)
		{
			return;
		}

		// map from path name to a list of BackupNode objects
		componentMap = new HashMap();
		// create nodes for Exchange tree, starting from name "";
		addNodesRecursive("");

		// Both XML files go into outputDir and are written only after every database is processed.
		File componentFile = new File(outputDir, "components.xml");
		File writersFile = new File(outputDir, "writers.xml");

		String compId,compPath, compType, dbName;
		byte status;
		Iterator itr = tempComponents.values().iterator();
		while (itr.hasNext())
		{
			MSExchangeBackupManager.ComponentNode node =
				(MSExchangeBackupManager.ComponentNode) itr.next();
			compPath = node.getComponentPath();
			compId = node.getName();
			compType = node.getType();
			String display;
			int progress = 0;
			String prefix = "";
			String suffix = "";
			status = 1;
			dbName = databaseManager.getDatabaseName(compId);

			//#ShowMessage
			display = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage("[Start] Database"));
			//#ShowMessage
			String msg = messages.getMessage("BS_GENERAL_MSG", display, "\"" + dbName + "\"");
			// The indent lines up per-database messages under their parent in the info log.
			msg = "        " + msg;
			eventLog.fireLogInfoEvent(msg);
			BackupEvent backupEvent = new BackupEvent();
			backupEvent.message = display;
			backupEvent.name = PathUtil.getLeafName(dbName);
			backupEvent.progress = -1;
			eventLog.fireLogBackupEvent(backupEvent);
			eventLog.fireLogLocalInfoEvent(msg);

			// comp_path: \Microsoft Information Store\First Storage Group

			// parse the Database Name to create nodes:
			// database: <storage group name>\<database name>
			// for mailbox, should use database name and NOT
			// storage group name to define a mailbox group

			addComponentNode(
				PathUtil.getParentPath(dbName), dbName, compType);

			// Each child of the component is filed under its parent path, with missing
			// intermediate path nodes created first; e.g. SG1\DB1\logs\E00.log with dbName SG1\DB1
			// adds a logs node under SG1\DB1, then files E00.log under SG1\DB1\logs.
			try
			{
				Iterator children = databaseManager.getComponentNodes(compPath).iterator();
				while (children.hasNext())
				{
					BackupNode _node = (BackupNode) children.next();
					BackupNode dupNode = (BackupNode) _node.clone();
					String connPath = dupNode.getFullPath();
					String parent = PathUtil.getParentPath(connPath);

					// add path to subcomponent
					addPathNode(PathUtil.getParentPath(connPath), dbName, "");
					// add the subcomponent
					addToComponentMap(componentMap, parent, dupNode);
				}

				//#ShowMessage
				msg = messages.getMessage("BS_END");
				eventLog.fireLogInfoEvent("        " + msg);
				backupEvent = new BackupEvent();
				backupEvent.message = msg;
				backupEvent.name = "";
				backupEvent.progress = -1;
				eventLog.fireLogBackupEvent(backupEvent);
				eventLog.fireLogLocalInfoEvent(msg);
			}
			catch (Exception e)
			{
				// A failure for one database is reported and sets hasErrors, its end message is
				// not logged, and the loop goes on with the next database.
				String errMessage = e.getMessage();
				//#ShowMessage
				eventLog.fireInfoEvent(messages.getMessage("COMMON_ERROR", errMessage));
				hasErrors = true;
			}
			finally
			{
			}
		}

		// save Exchange configuration to component and writers XML
		databaseManager.saveComponentsXml(componentFile.getAbsolutePath());
		databaseManager.saveWritersXml(writersFile.getAbsolutePath());

		// In single-file layout copies of both XML entries go under every database node; otherwise
		// one pair sits at the root key "".
		if (databaseManager.isSingleFile())
		{
			// add the XML files under each database node
			addComponentFiles("", componentFile, writersFile);
		}
		else
		{
			BackupNode workerFileNode = createFileNode(
				componentFile, "components.xml");
			addToComponentMap(componentMap, "", workerFileNode);
			workerFileNode = createFileNode(writersFile, "writers.xml");
			addToComponentMap(componentMap, "", workerFileNode);
		}
	}

	protected void prepareBackup()
		throws MSExchangeExpt
	{
		// The second stage is created only for Exchange VSS types with VSS enabled in the session.
		if (MSExchangeBackupManager.isExchangeVSSType(backupSet.getBackupType())
			&& BackupSession.getInstance().isVssEnabled())
		{
			createSecondStage(backupSet.isFirstBackup());
		}
		if (databaseManager != null)
		{
			// Order matters: start the wrapper, configure the manager with operationInfo, then
			// take the shadow copy.
			if (vssWrapper != null)
			{
				vssWrapper.start();
			}
			databaseManager.configure(operationInfo);
			try
			{
				databaseManager.createShadowCopy();
			}
			catch(Exception e)
			{
				//#ShowMessage
				eventLog.fireLogInfoEvent("Cannot start shadow copy, reason =" + e.getMessage());
				// On failure the started wrapper is finished before the exception is rethrown to
				// the caller.
				if (vssWrapper != null)
				{
					vssWrapper.finish();
				}
				throw e;
			}
		}
	}

	protected void logInactiveDatabases()
	{
		// Only databases the set selects are reported, one info line each.
		ArrayList databaseList = filterDatabases(databaseManager.getInactiveDatabases());
		Iterator it = databaseList.iterator();
		while (it.hasNext())
		{
			String name = (String) it.next();
			String msg = messages.getMessage("DATABASE_NOT_ACTIVE", name, SystemConfig.getAppName());
			eventLog.fireLogInfoEvent(msg);
		}

		databaseList = filterDatabases(databaseManager.getUnknownStatusDatabases());
		it = databaseList.iterator();
		while (it.hasNext())
		{
			String name = (String) it.next();
			String msg = messages.getMessage("DATABASE_NOT_ACTIVE", name, SystemConfig.getAppName());
			eventLog.fireLogInfoEvent(msg);
		}


		if (databaseManager != null)
		{
			// hasErrors from buildComponentTree, which runs in runBackup, is passed on here.
			databaseManager.updateErrorState(hasErrors);
		}

		// This checks VSS support, while prepareBackup checks that VSS is enabled.
		if (MSExchangeBackupManager.isExchangeVSSType(backupSet.getBackupType())
			&& BackupSession.getInstance().isVssSupported())
		{
			createThirdStage(backupSet.isFullBackup());
		}

		// The wrapper started in prepareBackup is finished here on the normal path.
		if (vssWrapper != null)
		{
			// end the shadow copy
			vssWrapper.finish();
		}


	}

	/**
	 * Adds a node for each path level above nodeName, top-down, because the parent recursion runs
	 * before the node itself is added. It stops at a null path or when path reaches nodeName, e.g.
	 * path SG1\DB1\logs with nodeName SG1\DB1 adds only logs under SG1\DB1.
	 */
	private void addPathNode(String path, String nodeName, String extType)
	{
		if (path == null || (nodeName.equals(path)))
		{
			return;
		}
		else
		{
			String parent = PathUtil.getParentPath(path);
			if (parent != null)
			{
				// create parent nodes 'StoreZZZ' and '<storage group>'
				addPathNode(parent, nodeName, "");
			}
			// create subnode with extType
			addComponentNode(parent, path, extType);
		}
	}

	/**
	 * Builds a container node for path and files it under parentPath, using "" for null. An empty
	 * extType is looked up from the manager. For DAG sets, both database types get the app name as
	 * subType, and a public folder database PF1 shows as PF1 (<version>).
	 */
	private void addComponentNode(String parentPath, String path, String extType)
	{
		if (parentPath == null)
		{
			parentPath = "";
		}

		if ("".equals(extType))
		{
			extType = databaseManager.getDatabaseType(path, true);
		}
		String subType = "";
		String displayName = path;

		if ("DAG".equals(backupSet.getBackupType()))
		{
			if ("PUBLIC_FOLDER_DATABASE_TYPE".equals(extType))
			{
				String version = databaseManager.getDatabaseVersion(path);
				displayName = path + " (" + version + ")";
				subType = SystemConfig.getAppName();
			}
			else if ("MAILBOX_DATABASE_TYPE".equals(extType))
			{
				subType = SystemConfig.getAppName();
			}
		}

		BackupNode workerFileNode = new BackupNode("T", "", path, "0", -1L,
			"", false, "", 0L, 0L, "", -1, -1, "",
			"", "", "",
			"", "", "",
			subType, extType,
			Long.toString(0),
			"", displayName, path);

		// this indicate that the file is not an actual file but a node that contains files
		workerFileNode.setFileSystemObjectType((byte) 0);
		workerFileNode.setFileSystemObjectTargetPath("");
		workerFileNode.setFileSystemObjectTargetCanonicalPath("");
		workerFileNode.setFileSystemObjectTargetType((byte) 1);

		addToComponentMap(componentMap, parentPath, workerFileNode);
	}

	/**
	 * Stores a clone of node in the list for parent and creates the list on first use. An existing
	 * list is copied, extended and put back, so a list read earlier from the map does not change.
	 * A node already in the list, by equals, is not added again.
	 */
	private static void addToComponentMap(HashMap map, String parent, BackupNode node)
	{
		BackupNode dupNode = (BackupNode) node.clone();
		if (map.containsKey(parent))
		{
			ArrayList nodes = new ArrayList((ArrayList) map.get(parent));
			if (nodes.contains(node))
			{
				return; // node already exists
			}
			nodes.add(dupNode);
			map.put(parent, nodes);
		}
		else
		{
			ArrayList nodes = new ArrayList();
			nodes.add(dupNode);
			map.put(parent, nodes);
		}
	}


	protected void logVssVersion()
	{
		// Logs "name (version)" to the backup, local, general and server logs; any Throwable,
		// including one from the manager lookup, is dropped so that version logging does not end
		// the run.
		if (MSExchangeBackupManager.isExchangeVSSType(backupSet.getBackupType()))
		{
			try
			{
				String version = databaseManager.getProductName() + " ("
					+ databaseManager.getProductVersion() + ")";

				BackupEvent backupEvent = new BackupEvent();
				backupEvent.message = version;
				backupEvent.name = "";
				backupEvent.progress = -1;
				eventLog.fireLogBackupEvent(backupEvent);
				eventLog.fireLogLocalInfoEvent(version);

				eventLog.fireLogInfoEvent(version);
				eventLog.fireLogServerInfoEvent(version);
			}
			catch(Throwable t)
			{
				// ignored
			}
		}
	}

	/**
	 * Walks componentMap down from path: each database node gets components.xml and writers.xml
	 * entries under its own path, e.g. SG1\DB1\components.xml, and other nodes are descended into.
	 * A path with no list ends that branch.
	 */
	private void addComponentFiles(String path, File compFile, File writerFile)
	{
		ArrayList nodes = (ArrayList) componentMap.get(path);
		if (nodes == null)
		{
			return;
		}

		Iterator it = nodes.iterator();
		while (it.hasNext())
		{
			BackupNode node = (BackupNode) it.next();
			String nodePath = node.getFullPath();
			if (MSExchangeBackupManager.isDatabaseType(node.getExtType()))
			{
				BackupNode _node = createFileNode(compFile,
					nodePath + "\\" + "components.xml");
				addToComponentMap(componentMap, nodePath, _node);
				_node = createFileNode(writerFile,
					nodePath + "\\" + "writers.xml");
				addToComponentMap(componentMap, nodePath, _node);
			}
			else
			{
				addComponentFiles(nodePath, compFile, writerFile);
			}
		}
	}

	protected void runBackupJob(String jobId)
	{
		PathEntry pathEntry = vssWrapper == null ? null : vssWrapper.getBackupJobStatus(
			jobId, backupSet.getServer(), backupSet.getName());
		// Without a wrapper the job runs; otherwise it runs only when the wrapper reports the
		// running status. Any other status records a blocked end message that names the other set.
		if (pathEntry == null || "BACKUP_JOB_RUNNING_STATUS".equals(pathEntry.getStatus()))
		{
			super.runBackupJob(jobId);
		}
		else
		{
			String name = pathEntry.getBackupSetName();
			if (debugMode)
			{
				System.out.println("Another backup set  \""
					+ name + "\" is still running. Backup skipped.");
			}
			//#ShowMessage
			endMessage = messages.getMessage("BS_BLOCKED_BY_ANOTHER", name);
		}

		// -- BEGIN-- clear warning and error
		File errorFile = new File(logDir, "error");
		File warningFile = new File(logDir, "warning");
		// When either marker file exists the whole logDir is deleted, whether the job ran or was
		// blocked.
		if ((warningFile.exists() || errorFile.exists()) && logDir.exists())
		{
			PathUtil.deleteDirectory(logDir);
		}
		// -- END-- clear warning and error
	}

	/**
	 * Checks with the VSS wrapper, when there is one, whether the backup job
	 * can run.
	 */
	protected boolean isBackupRunnable(PathEntry entry)
	{
		if (vssWrapper != null)
		{
			return checkJobRunnable(vssWrapper, entry);
		}
		else
		{
			return super.isBackupRunnable(entry);
		}
	}

	protected void addDagInfo(RpcParams request)
	{
		if ("DAG".equals(backupSet.getBackupType()))
		{
			// get the active database names
			request.put("DATABASE_NAMES",
				filterDatabases(databaseManager.getActiveDatabases()));
			// get the active public folder names
			request.put("DATABASE_NAMES",
				filterPublicFolders(databaseManager.getActivePublicFolders()));
			// Inactive and unknown-status names are only logged, and only in debug mode.
			if (debugMode)
			{
				//Debug only
				// get the inactive database names
				eventLog.fireLogInfoEvent("DATABASE_NAMES (inactive): " +
					filterDatabases(databaseManager.getInactiveDatabases()));
				// get the unknown status database names
				eventLog.fireLogInfoEvent("DATABASE_NAMES (unknown status): " +
					filterDatabases(databaseManager.getUnknownStatusDatabases()));
				// get the inactive public folder names
				eventLog.fireLogInfoEvent("PUBLIC_FOLDER_NAMES (inactive): " +
					filterPublicFolders(databaseManager.getInactivePublicFolders()));
			}
		}
	}

	/**
	 * Keeps the names the set selects, in input order; tree building uses isIncluded instead.
	 */
	private ArrayList filterDatabases(ArrayList names)
	{
		ArrayList list = new ArrayList();
		Iterator it = names.iterator();
		while (it.hasNext())
		{
			String name = (String) it.next();
			if (backupSet.isSelected(name))
			{
				list.add(name);
			}
		}

		return list;
	}

	private ArrayList filterPublicFolders(ArrayList pfDbList)
	{
		ArrayList list = new ArrayList();
		Iterator it = pfDbList.iterator();
		while (it.hasNext())
		{
			// Each element must be a public folder database node; its upload path is both the name
			// tested and the name returned.
			MSExchangePSManager$PublicFolderDatabaseNode pfNode =
				(MSExchangePSManager$PublicFolderDatabaseNode) it.next();
			String name = pfNode.getUploadPath();
			if (backupSet.isSelected(name))
			{
				list.add(name);
			}
		}
		return list;
	}

	protected void runPostProcess()
	{
		// Post-processing runs only for Exchange VSS backup types.
		if (MSExchangeBackupManager.isExchangeVSSType(backupSet.getBackupType()))
		{
			postProcess();
		}
	}

	/**
	 * Recursively add the tree nodes under the given path.
	 *
	 * @param path Parent path and only nodes under the path will be added
	 */
	private void addNodesRecursive(String path)
	{
		Collection nodes = databaseManager.getNodes(path);
		if (nodes == null)
		{
			return;
		}

		// At the top level of non-DAG sets the fixed root node is added first; names below are
		// checked and filed under that root.
		if ("".equals(path) && !"DAG".equals(backupSet.getBackupType()))
		{
			// non-DAG only: add "Microsoft Exchange Server" tree node
			addComponentNode("", "Microsoft Exchange Server", "");
		}

		Iterator it2 = nodes.iterator();
		while (it2.hasNext())
		{
			MSExchangeBackupManager.Node node =
				(MSExchangeBackupManager.Node) it2.next();
			// E.g. path SG1 and node DB1 give SG1\DB1; a non-DAG set checks it with the root
			// prefix added.
			String name = "".equals(path) ? node.getName() :
				path + "\\" + node.getName();
			String nameWithTree = "DAG".equals(backupSet.getBackupType()) ?
				name : "Microsoft Exchange Server\\" + name;
			if (backupSet.isIncluded(nameWithTree))
			{
				//	add the non-leaf, information store node
				String extType = databaseManager.getDatabaseType(nameWithTree, true);
				// A database-type node ends the whole call, so its remaining siblings are not
				// visited; databases are added later from the component list.
				if (!MSExchangeBackupManager.isDatabaseType(extType))
				{
					addComponentNode(PathUtil.getParentPath(nameWithTree),
						nameWithTree, extType);
				}
				else
				{
					// stop at the first database node
					return;
				}
				// Recursion passes name without the root prefix, and the prefix is added again at
				// each level.
				addNodesRecursive(name);
			}
		}
	}
}
