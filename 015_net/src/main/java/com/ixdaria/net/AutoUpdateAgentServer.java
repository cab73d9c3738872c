/*
 * Runs an auto-update agent as a single-instance process and answers other processes over a
 * file-based IPC channel. The constructor loads settings and the version file, sets up logging and
 * the folder dataDir/ipc/xmlchannel with its running marker file, and ends the JVM if another
 * instance seems alive. run() then registers this object as the handler of a ServiceAdapter,
 * starts UpdateManager on its own thread and keeps the marker file alive until shutdownRequested
 * is set. The poll and request methods read or drive UpdateManager's state and reply with a
 * PollMessage whose result is a string. sendShutdown is the client side, asking a running instance
 * to stop through pollShutdown.
 */
package com.ixdaria.net;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * As the PollHandler, it has each poll or request from the ServiceAdapter created in startService
 * routed to one of its methods. Each method answers with a PollMessage marked as a reply, whose
 * result is "true", "false" or a version number.
 */
public class AutoUpdateAgentServer implements  PollHandler
{

	private Logger   logger;
	private String   version;
	private String   logPrefix;
	private Thread   mainThread;
	/**
	 * Set only by pollShutdown; the loop in run() checks it before each 3 s sleep and again when
	 * that sleep is interrupted.
	 */
	private boolean  shutdownRequested;
	private boolean  paused = false;
	private long     sleepMillis = 10000l;

	private UpdateManager    updateManager;
	private Thread           handlerThread;
	private ServiceAdapter   serviceAdapter;
	private SettingsLoader   settings;
	private VersionTracker   versionTracker;
	private String           settingsPath;
	private String           lastStatus = "";

	private File   ipcDir;
	private File   dataDir;
	private File   runningFile;

	/**
	 * A path relative to dataDir; the constructor, startService and sendShutdown each build it the
	 * same way, so server and client meet in the same folder.
	 */
	private final static String   ipcDirName      = "ipc"+File.separator+"xmlchannel";
	/**
	 * Relative, so PropertyConfigurator resolves it against the process's working directory.
	 */
	private static String        loggerConfigPath = "logger.properties";

	/**
	 * Any failure here ends the JVM with status -1 instead of throwing, so a constructed server
	 * has its settings, version tracker, logger and update manager set. The logger is created
	 * partway through, which is why both catch blocks check it for null and fall back to standard
	 * output.
	 */
	public AutoUpdateAgentServer(String settingsPath)
	{

		String msg = "";
		settings   = new SettingsLoader();

		try
		{

			// getCanonicalPath can throw an IOException, which reaches the generic catch below and
			// exits.
			this.settingsPath = (new File(settingsPath)).getCanonicalPath();

			settings.load(this.settingsPath);
			VersionTracker vt = null;
			// If the version file is missing or unreadable, it is reset and loaded once more; a
			// failure on that second load goes to the outer catch and exits.
			try
			{
				vt = new VersionTracker();
				vt.load();
			} catch(FileNotFoundException e){ // Version File not found
				VersionTracker.resetVersionFile();
				vt.load();
			} catch(SettingsException e){
				VersionTracker.resetVersionFile();
				vt.load();
			}
			versionTracker = vt;

			// Relative file name, resolved against the working directory; the version read here
			// names the IPC service in startService and sendShutdown.
			settings.loadVersionFile("version.txt");
			version   = settings.getVersionInfo().getVersion();
			logPrefix = "[AutoUpdateAgentServer]["+version+"]";

			dataDir    = settings.getPaths().getDataDir();
			ipcDir     = new File(dataDir, ipcDirName);
			if(ipcDir.exists() == false)
			{
				ipcDir.mkdirs();
			}
			// The marker file is dataDir/ipc/xmlchannel/running; another process judges whether
			// this instance is alive by that file's modification time.
			runningFile = new File(ipcDir, "running");

			// Must run before UpdateManager is built below, because that object is handed
			// this.logger.
			initLogger(settings);

			// Can block for a long time: about 123 s when a marker file already exists, 3.5 s when
			// it does not.
			if(isAnotherInstanceRunning())
			{
				System.out.println("Another server instance is running, now exit server startup procedure");
				System.exit(-1);
			}

			// UpdateManager shares the same VersionTracker and logger; it is a Runnable that run()
			// starts on the handler thread.
			this.updateManager = new UpdateManager(this.settings, vt, this.logger);


			msg = "AutoUpdateAgent created @ "+Calendar.getInstance().getTime().toString();
			logger.debug(msg);

		} catch(FileNotFoundException e){

			if(logger == null)
			{
				System.out.println("Setting file not found: "+e.getMessage());
				System.out.println("Exit AutoUpdateAgent NOW");
			}
			else
			{
				logger.error("Setting file not found: "+e.getMessage());
				logger.error("Exit AutoUpdateAgent NOW");
			}
			System.exit(-1);

		} catch(Exception e){

			if(logger == null)
			{
				System.out.println("Failed to Initialize AutoUpdateAgent: "+e.getMessage());
				System.out.println("AutoUpdateAgent Service may be already engaged, or setting files corrupted");
				System.out.println("Please retry after 10 seconds");
				System.out.println("Exit AutoUpdateAgent NOW");
			}
			else
			{
				logger.debug(e.getMessage());
				logger.error("Failed to Initialize AutoUpdateAgent: "+e.getMessage());
				logger.error("AutoUpdateAgent Service may be already engaged, or setting files corrupted");
				logger.error("Please retry after 10 seconds");
				logger.error("Exit AutoUpdateAgent NOW");
			}
			System.exit(-1);
		}
	}

	/**
	 * Leaves every field null; it is usable for sendShutdown, which loads its own settings, and
	 * for the static printUsage.
	 */
	public AutoUpdateAgentServer()
	{
	}

	/**
	 * Called at the end of run() and by upgrade and downgrade. The 750 ms pause comes first so a
	 * reply to a shutdown poll can still go out through the adapter. The manager is stopped before
	 * its thread is interrupted, and cleanUp runs only after the join.
	 */
	private void shutdownSequence()
	{
		logger.info("AutoUpdateAgentServer shutdown sequence is started");

		try{

			logger.debug("Sleep for 750 millisecond to reply request");
			Thread.currentThread().sleep(750);
			logger.debug("End of Sleep");

		} catch(InterruptedException e){
			logger.debug("Interrupted during sleep period for replying request");
		}

		if(this.serviceAdapter != null)
		{
			logger.debug("Shutdown AutoUpdateService");
			this.serviceAdapter.shutdown();
			logger.debug("AutoUpdateService adapter is down");
		}

		if(this.updateManager != null)
		{
			this.updateManager.stop();
		}

		if(this.handlerThread != null)
		{

			this.handlerThread.interrupt();

			try{
				if(this.handlerThread.isAlive())
				{
					logger.debug("Thread AutoUpdateHandler is still alive");
					// Waits at most 1 s; if the thread is still alive after that, cleanUp below
					// runs anyway.
					this.handlerThread.join(1000l);
				}
			} catch(InterruptedException e){ e.printStackTrace(); }

			logger.debug("Thread AutoUpdateHandler ended");
		}

		if(this.updateManager != null)
		{
			logger.debug("AutoUpdateHandler started to clean up");
			this.updateManager.cleanUp();
			logger.debug("AutoUpdateHandler finished clean up");
		}
		// Cleared after clean up, so any poll method reached after this point finds no update
		// manager.
		this.updateManager = null;

		System.gc();
		logger.info("AutoUpdateAgentServer shutdown sequence ended, exit system now");
		logger.info("XXXXXXXXXXXXXXXXXXXXXXXXX END XXXXXXXXXXXXXXXXXXXXXXXXXX");
	}

	/**
	 * The system property is set before configure, so a ${dir.log.agent} reference in the
	 * properties file resolves to dataDir/log.
	 */
	private void initLogger(SettingsLoader settings)
	{
		File dataDir = settings.getPaths().getDataDir();
		File logDir = new File(dataDir,"log");
		logDir.mkdirs();
		System.setProperty("dir.log.agent", logDir.getAbsolutePath());
		PropertyConfigurator.configure(loggerConfigPath);
		this.logger = Logger.getLogger("AutoUpdateAgent");
	}

	private void startService()
	{

		File dataDir = settings.getPaths().getDataDir();
		File ipcDir  = new File(dataDir, ipcDirName);
		ipcDir.mkdirs();

		String serviceName = "aua"+version;
		serviceAdapter     = new ServiceAdapter(serviceName, ipcDir);
		serviceAdapter.registerHandler(this);
		serviceAdapter.start();
		logger.debug("AutoUpdateService started");
	}

	/**
	 * Returns true if another instance appears to be alive. With an existing marker file, it
	 * watches the file's modification time, because a live instance renews it about every 60 s.
	 * With no marker file, it waits briefly and claims the folder by creating one. Any exception
	 * counts as another instance running.
	 */
	private boolean isAnotherInstanceRunning()
	{
		if(runningFile.exists())
		{

			try{

				System.out.println("IPC Running file exist, use slow start");
				long stamp       = runningFile.lastModified();
				long newStamp;

				// 60 000 ms: the same 60 s cycle at which run() touches the marker file.
				long expiryDuration = 1000*60;
				long delay          = 3000;
				int  retry          = 40;


				// Runs retry+1 = 41 times; 41 × 3000 ms is about 123 s, enough to see at least two
				// renewals by a live instance.
				for(int i=0; i<=retry; i++)
				{

					// mainThread is not yet assigned here; the call still works because
					// Thread.sleep is static and is resolved on the type.
					mainThread.currentThread().sleep(delay);

					// a renewed running file means another instance is alive
					newStamp      = runningFile.lastModified();
					// Any later timestamp than the one first read means another process has
					// touched the file during the wait.
					if ((newStamp - stamp) > 0) {
						return true;
					}

				}

				if(runningFile.exists()){

					System.out.println("IPC Running file still exist, now try to verify the timestamp");
					// check if the running file is expired or not
					if ((System.currentTimeMillis() - stamp) > expiryDuration) {
						System.out.println("IPC Running file is expired, start server");
						clearIpcFiles();
						createRunningFile();
						return false;
					}

					System.out.println("IPC Running file is in use, stop current startup");
					return false;
				}

				return false;

			} catch(Exception e){
				// An interrupted sleep or a file error is treated as another instance running, so
				// the constructor exits.
				return true;
			}

		}
		else
		{
			try{
				// The 3.5 s pause catches an instance that created the marker file just now; only
				// if it is still absent afterwards does this process take over.
				Thread.currentThread().sleep(3500);
			} catch(InterruptedException e){}
			if(!runningFile.exists())
			{
				clearIpcFiles();
				createRunningFile();
				return false;
			}
			else
			{
				return true;
			}
		}
	}

	/**
	 * Removes the marker file and every plain file directly inside ipcDir; subfolders are left
	 * alone. deleteOnExit also registers each file, so one that could not be deleted now is tried
	 * again when the JVM exits. Both fields are checked for null, so on a server built with the
	 * no-arg constructor this does nothing.
	 */
	private void clearIpcFiles()
	{
		if(this.runningFile != null)
		{
			if(this.runningFile.exists())
			{
				this.runningFile.delete();
			}
		}
		if(this.ipcDir != null)
		{
			if(ipcDir.exists())
			{
				File[] files = ipcDir.listFiles();
				for(int i=0; i<files.length; i++)
				{
					if(files[i].isFile())
					{
						files[i].delete();
						files[i].deleteOnExit();
					}
				}
			}
		}
	}

	/**
	 * Creates the marker file only when it is absent and ignores any error. An existing file keeps
	 * its timestamp, which is why touchRunningFile exists.
	 */
	private void createRunningFile()
	{
		if(runningFile != null)
		{
			if(this.runningFile.exists() == false)
			{
				try{
					this.runningFile.createNewFile();
				} catch(Exception e){}
			}
		}
	}

	/**
	 * Makes sure the marker file exists, then sets its modification time to now; this renewal is
	 * what isAnotherInstanceRunning in another process watches for.
	 */
	private void touchRunningFile()
	{
		createRunningFile();
		if(runningFile != null)
		{
			if(runningFile.exists())
			{
				runningFile.setLastModified(System.currentTimeMillis());
			}
		}
	}

	/**
	 * Order matters: the service starts first so clients can reach it, then the handler thread,
	 * then the marker file is renewed. The three service exceptions exit the JVM. When the loop
	 * ends after a shutdown request, the IPC files are cleared and shutdownSequence runs on this
	 * thread.
	 */
	public void run()
	{

		try{


			startService();

			this.handlerThread = new Thread(updateManager);
			handlerThread.setName("[AutoUpdateHandler]");
			handlerThread.start();
			logger.info("XXXXXXXXXXXXXXXXXXXXXXX START UP XXXXXXXXXXXXXXXXXXXXXXX");
			logger.info("AutoUpdateAgent Started, version: "+versionTracker.getVersionInfo().getVersion());

			touchRunningFile();

			int sleepCount = 0;
			// Stored so pollShutdown can interrupt the sleep below. A shutdown that arrives before
			// this line only sets the flag, which the loop condition still sees.
			this.mainThread = Thread.currentThread();
			while(!this.shutdownRequested)
			{
				try{

					if(this.shutdownRequested)
					{
						break;
					}
					// Recreates the marker file every 3 s if it has gone missing, without changing
					// its timestamp.
					createRunningFile();
					mainThread.sleep(3000);

					// sleepCount starts at 0, so the first touch comes after 21 sleeps (about 63 s) and
					// later ones every 20 sleeps (60 s).
					if(sleepCount == 20)
					{
						// sleepCount starts at 0, so the first touch comes after 21 sleeps (about
						// 63 s), and later ones come every 20 sleeps (60 s).
						touchRunningFile();
						sleepCount = 0;
					}
					sleepCount++;

				} catch(InterruptedException e){

					// An interrupt without a shutdown request simply resumes the loop.
					if(this.shutdownRequested)
					{
						break;
					}
				}
			}

		} catch(ServiceInitException e){

			if(logger == null)
			{
				System.out.println("Failed to initialize Service Adapter: "+e.getMessage());
				System.out.println("Exit AutoUpdateAgent NOW");
			}
			else
			{
				logger.error("Failed to initialize Service Adapter: "+e.getMessage());
				logger.error("Exit AutoUpdateAgent NOW");
			}
			System.exit(-1);

		} catch(ServiceInUseException e){

			if(logger == null)
			{
				System.out.println("Required Service is already registered and in use: "+e.getMessage());
				System.out.println("Please check if another instance is still alive");
				System.out.println("Exit AutoUpdateAgent NOW");
			}
			else
			{
				logger.error("Required Service is already registered and in use: "+e.getMessage());
				logger.error("Please check if another instance is still alive");
				logger.error("Exit AutoUpdateAgent NOW");
			}
			System.exit(-1);



		} catch(ServiceStartupException e){

			if(logger == null)
			{
				System.out.println("Required Service cannot startup: "+e.getMessage());
				System.out.println("Please check and resolve conflict");
				System.out.println("Exit AutoUpdateAgent NOW");
			}
			else
			{
				logger.error("Required Service cannot startup: "+e.getMessage());
				logger.error("Please check and resolve conflict");
				logger.error("Exit AutoUpdateAgent NOW");
			}
			System.exit(-1);


		}
		clearIpcFiles();
		shutdownSequence();
	}

	/**
	 * Hands the version to UpdateManager, then runs shutdownSequence on the calling thread, which
	 * takes at least 750 ms. downgrade below follows the same steps.
	 */
	public void upgrade(String version)
	{
		this.updateManager.upgrade(version);
		shutdownSequence();
	}

	public void downgrade(String version)
	{
		this.updateManager.downgrade(version);
		shutdownSequence();
	}



	public boolean sendShutdown(String settingsPath)
	{
		settings          = new SettingsLoader();
		boolean result    = false;
		ServiceAdapter sa = null;

		try{

			System.out.println("AutoUpdateAgent System sending SHUTDOWN command to AutoUpdateAgent Service");

			this.settingsPath = (new File(settingsPath)).getCanonicalPath();

			// Loads the path as passed in; the canonical form is only stored in this.settingsPath.
			this.settings.load(settingsPath);
			this.settings.loadVersionFile("version.txt");
			this.version   = this.settings.getVersionInfo().getVersion();
			File dataDir  = this.settings.getPaths().getDataDir();
			File ipcDir   = new File(dataDir, ipcDirName);
			ipcDir.mkdirs();

			String serviceName = "aua"+this.version;
			String clientName = "X"+serviceName;
			sa            = new ServiceAdapter(clientName, ipcDir);
			sa.start();

			try{

				System.out.println("Polling AutoUpdateAgent Server if shutdown action is allowed");

				// Blocks until the server replies; the answer is the boolean that pollShutdown put
				// in its result.
				result = sa.requestShutdown(serviceName);
				if(result)
				{
					System.out.println("AutoUpdateAgent Server replied shutdown sequence started, please wait 5 seconds for clean up");
				}
				else
				{
					System.out.println("Failed to start AutoUpdateAgent Server shutdown procedure");
				}

			} catch(ServerDownException se) {
				System.out.println("AutoUpdateAgent Server is down");
			}

		} catch(Exception e){

			System.out.println("Failed to shutdown AutoUpdateAgent Server, reason:");
			e.printStackTrace();
		}
		finally
		{
			if(sa != null)
			{
				sa.shutdown();
				// clearIpcFiles works on the fields runningFile and ipcDir, not on the local
				// ipcDir above. The 4.5 s wait then gives the server time for its shutdown
				// sequence.
				clearIpcFiles();
				try{
					Thread.currentThread().sleep(4500);
				} catch(InterruptedException e){}
			}
		}
		clearIpcFiles();
		return result;
	}

	/**
	 * Prints the command-line forms and ends the JVM with status 1.
	 */
	public static void printUsage()
	{
		System.out.println("Usage:");
		System.out.println("java -cp YOUR_PATH auas CONFIG_XML_PATH SUPPORTED_ARGUMENTS");
		System.out.println("Supported arguments: (VersionNo format: x.x.x.x)");
		System.out.println("1) update");
		System.out.println("2) upgrade VersionNo");
		System.out.println("3) downgrade VersionNo");
		System.out.println("4) shutdown");
		System.out.println("For Example");
		System.out.println("java -cp $AUA_CLASSPATH auas $APP_HOME/aua/config.xml update");
		System.exit(1);
	}

	/**
	 * Accepted only when the sender is "Uaua" or "Xaua" followed by this server's version. It then
	 * stops the manager, interrupts its thread, sets the flag and interrupts the main thread.
	 * run() then leaves its loop, and the 750 ms pause in shutdownSequence lets this reply go out.
	 * A rejected request still gets a reply, with result "false".
	 */
	public PollMessage pollShutdown(String from, PollMessage pm)
	{
		PollMessage resp = new PollMessage("poll", "shutdown");

		this.logger.debug("Incoming Poll for Shutdown, from "+from);

		if(from.equals("Uaua"+version) || from.equals("Xaua"+version))
		{
			this.logger.debug("Reply Poll for Shutdown, shutdown is allowed since shutdown by service");
			resp.setReply(true);
			resp.setResult(String.valueOf(true));
			resp.setMessage("Shutdown Action by service");

			this.updateManager.stop();
			if(this.handlerThread != null)
			{
				this.handlerThread.interrupt();
			}
			// let the main loop in run() leave
			this.shutdownRequested = true;
			if(this.mainThread != null)
			{
				this.mainThread.interrupt();
			}
		}
		else
		{
			resp.setReply(true);
			resp.setResult(String.valueOf(false));
			resp.setMessage("Not shutdown from service");

			this.logger.debug("It is not allowed for Shutdown, from "+from);
		}

		return resp;
	}

	/**
	 * Each poll reply echoes the incoming command and carries its answer as a string result.
	 */
	public PollMessage pollUpdateAvailable(String from, PollMessage pm)
	{
		PollMessage resp = new PollMessage("poll", pm.getCommand());

		this.logger.debug("Incoming Poll for Update Available, from "+from);

		resp.setReply(true);
		UpdateState us = this.updateManager.getState();


		boolean isAvailable = false;
		try {
			isAvailable = us.isUpdateAvailable();
		} catch(Exception ex) {
			this.logger.debug(ex.getMessage());
			// Tries once more after an exception; if that second call throws as well, the
			// exception leaves this method to its caller.
			isAvailable = us.isUpdateAvailable();
		}

		if(isAvailable)
		{
			this.logger.debug("Reply Poll for Update Available, Update is available");
			resp.setResult(String.valueOf(true));
		}
		else
		{
			this.logger.debug("Reply Poll for Update Available, Update is NOT available");
			resp.setResult(String.valueOf(false));
		}
		return resp;
	}

	public PollMessage pollCriticalUpdate(String from, PollMessage pm)
	{
		PollMessage resp = new PollMessage("poll", pm.getCommand());

		this.logger.debug("Incoming Poll for Critical Update, from "+from);

		resp.setReply(true);

		UpdateState us = this.updateManager.getState();
		boolean isCritical = us.isCriticalUpdate();

		if(isCritical)
		{
			this.logger.debug("Reply Poll for Critical Update, Update is critical");
			resp.setResult(String.valueOf(true));
		}
		else
		{
			this.logger.debug("Reply Poll for Critical Update, Update is NOT critical");
			resp.setResult(String.valueOf(false));
		}
		return resp;
	}

	public PollMessage pollDownloadAvailable(String from, PollMessage pm)
	{
		PollMessage resp = new PollMessage("poll", pm.getCommand());

		this.logger.debug("Incoming Poll for Download Available, from "+from);

		resp.setReply(true);

		UpdateState us = this.updateManager.getState();
		boolean isCanDownload = us.isDownloadRequired();

		if(isCanDownload)
		{
			this.logger.debug("Reply Poll for Download Required, Download is required");
			resp.setResult(String.valueOf(true));
		}
		else
		{
			this.logger.debug("Reply Poll for Download Required, Download is NOT Required");
			resp.setResult(String.valueOf(false));
		}
		return resp;
	}

	public PollMessage pollInstallRequired(String from, PollMessage pm)
	{
		PollMessage resp = new PollMessage("poll", pm.getCommand());

		this.logger.debug("Incoming Poll for Install Required, from "+from);

		resp.setReply(true);
		UpdateState us = this.updateManager.getState();
		boolean isCanInstall = us.isInstallRequired();

		if(isCanInstall)
		{
			this.logger.debug("Reply Poll for Install Required, Install is required");
			resp.setResult(String.valueOf(true));
		}
		else
		{
			this.logger.debug("Reply Poll for Install Required, Install NOT required");
			resp.setResult(String.valueOf(false));
		}
		return resp;
	}

	public PollMessage pollOriginalVersion(String from, PollMessage pm)
	{
		PollMessage resp = new PollMessage("poll", pm.getCommand());
		this.logger.debug("Incoming Poll for Original Version, from "+from);

		resp.setReply(true);
		UpdateState us = this.updateManager.getState();
		// The original version comes from UpdateState, while pollCurrentVersion reads settings
		// instead.
		String versionNo  = us.getOriginalVersionInfo().getVersionNo();

		this.logger.debug("Reply Poll for Original Version, version no: "+versionNo);
		resp.setResult(versionNo);
		return resp;
	}

	public PollMessage pollCurrentVersion(String from, PollMessage pm)
	{
		PollMessage resp = new PollMessage("poll", pm.getCommand());
		this.logger.debug("Incoming Poll for Current Version, from "+from);

		resp.setReply(true);
		// Reflects the settings as last loaded or reloaded by pollConfigUpdated.
		String versionNo = this.settings.getCurrentVersion();

		this.logger.debug("Reply Poll for Current Version, version no: "+versionNo);
		resp.setResult(versionNo);
		return resp;
	}


	public PollMessage pollDownloadProgress(String from, PollMessage pm)
	{
		PollMessage resp = new PollMessage("poll", pm.getCommand());
		this.logger.debug("Incoming Poll for Download Progress, from "+from);

		resp.setReply(true);

		UpdateState us = this.updateManager.getState();
		boolean isDownloadInProgress = us.isDownloadInProgress();

		if(isDownloadInProgress)
		{
			this.logger.debug("Reply Poll for Download Progress, Download is in Progress");
			resp.setResult(String.valueOf(true));
		}
		else
		{
			this.logger.debug("Reply Poll for Download Progress, Download is NOT in Progress");
			resp.setResult(String.valueOf(false));
		}
		return resp;
	}

	public PollMessage pollInstallProgress(String from, PollMessage pm)
	{
		PollMessage resp = new PollMessage("poll", pm.getCommand());
		this.logger.debug("Incoming Poll for Install Progress, from "+from);

		resp.setReply(true);

		UpdateState us = this.updateManager.getState();
		boolean isInInstall = us.isInstallInProgress();

		if(isInInstall)
		{
			this.logger.debug("Reply Poll for Install Progress, Install is in Progress");
			resp.setResult(String.valueOf(true));
		}
		else
		{
			this.logger.debug("Reply Poll for Install Progress, Install is NOT in Progress");
			resp.setResult(String.valueOf(false));
		}
		return resp;
	}

	public PollMessage pollDownloadResult(String from, PollMessage pm)
	{
		PollMessage resp = new PollMessage("poll", pm.getCommand());

		this.logger.debug("Incoming Poll for Download Result, from "+from);

		resp.setReply(true);

		UpdateState us = this.updateManager.getState();
		boolean isDownloadSuccess = us.isDownloadSuccessful();

		if(isDownloadSuccess)
		{
			this.logger.debug("Reply Poll for Download Result, last Download is successful");
			resp.setResult(String.valueOf(true));
		}
		else
		{
			this.logger.debug("Reply Poll for Download Result, last Download is failed");
			resp.setResult(String.valueOf(false));
		}
		return resp;
	}

	public PollMessage pollInstallResult(String from, PollMessage pm)
	{
		PollMessage resp = new PollMessage("poll", pm.getCommand());

		this.logger.debug("Incoming Poll for Install Result, from "+from);

		resp.setReply(true);

		UpdateState us = this.updateManager.getState();
		boolean isInstallSuccess = us.isInstallSuccessful();

		if(isInstallSuccess)
		{
			this.logger.debug("Reply Poll for Install Result, last Install is successful");
			resp.setResult(String.valueOf(true));

		}
		else
		{
			this.logger.debug("Reply Poll for Install Result, last Install is failed");
			resp.setResult(String.valueOf(false));
			// The failure message is attached only when the result is "false".
			resp.setMessage(us.getInstallFailureMessage());


		}
		return resp;
	}

	/**
	 * Calls removeMessage up to 10 times with no pause, stopping at the first success. Trace: i
	 * goes from 0 to 9, and after the tenth call ++i gives 10, which ends the loop.
	 */
	public PollMessage pollMessageAck(String from, PollMessage pm)
	{
		PollMessage resp = new PollMessage("poll", pm.getCommand());

		this.logger.debug("Incoming Poll for Message Acknowledgement, from "+from);

		resp.setReply(true);

		UpdateState us = this.updateManager.getState();
		// try up to 10 times to remove the message
		int i=0;
		boolean removed = false;
		do
		{
			removed = us.removeMessage();

		} while((++i)<=9 && removed==false);

		String result    = removed?"message has been removed":"message cannot be removed";

		this.logger.debug("Reply Poll for Message Acknowledgement, "+result);

		resp.setResult(String.valueOf(removed));
		return resp;
	}

	public PollMessage pollConfigUpdated(String from, PollMessage pm)
	{
		PollMessage resp   = new PollMessage("poll", pm.getCommand());

		this.logger.debug("Incoming Poll for Config File Updated, from "+from);

		resp.setReply(true);
		UpdateState us     = this.updateManager.getState();
		boolean     result = false;

		try{
			this.logger.debug("Read again the config file");
			// The handler thread is interrupted only after a successful reload; if reload throws,
			// the result stays "false" and the thread is left alone.
			this.settings.reload();
			if(this.handlerThread != null)
			{
				this.handlerThread.interrupt();
			}
			this.logger.debug("Read in config file successfully");
			result = true;
		} catch(Exception e){
			this.logger.debug("Error occurs when read in config file, msg: "+e.getMessage());
		}


		String msg = (result)?"config file read in successfully": "failed to read in config file";

		this.logger.debug("Reply Poll for Config File Updated, "+msg);
		resp.setResult(String.valueOf(result));


		return resp;
	}

	/**
	 * The file name comes from the message parameter. An exception is answered as "false", the
	 * same as a negative check, so the caller cannot tell the two apart.
	 */
	public PollMessage pollFileCheck(String from, PollMessage pm)
	{

		PollMessage resp = new PollMessage("poll", pm.getCommand());
		resp.setReply(true);


		String fileName = pm.getParameter();
		UpdateState us = this.updateManager.getState();

		try{
			if(us.checkFile(fileName))
			{
				resp.setResult(String.valueOf(true));
			}
			else
			{
				resp.setResult(String.valueOf(false));
			}

		} catch(Exception e) {

			resp.setResult(String.valueOf(false));
		}

		return resp;

	}

	/**
	 * Answers from UpdateState without logging, unlike the polls above; the flag polls below work
	 * the same way.
	 */
	public PollMessage pollReadyState(String from, PollMessage pm)
	{

		PollMessage resp = new PollMessage("poll", pm.getCommand());
		resp.setReply(true);

		if(this.updateManager.getState().isReady())
		{
			resp.setResult(String.valueOf(true));
		}
		else
		{
			resp.setResult(String.valueOf(false));
		}
		return resp;
	}


	public PollMessage pollStateFlagP(String from, PollMessage pm)
	{

		PollMessage resp = new PollMessage("poll", pm.getCommand());
		resp.setReply(true);

		if(this.updateManager.getState().isStateFlagP())
		{
			resp.setResult(String.valueOf(true));
		}
		else
		{
			resp.setResult(String.valueOf(false));
		}
		return resp;
	}


	/**
	 * Same as pollFileCheck, but uses checkFileAlt; exceptions again become "false".
	 */
	public PollMessage pollFileCheckAlt(String from, PollMessage pm)
	{

		PollMessage resp = new PollMessage("poll", pm.getCommand());
		resp.setReply(true);


		String fileName = pm.getParameter();
		UpdateState us = this.updateManager.getState();

		try{
			if(us.checkFileAlt(fileName))
			{
				resp.setResult(String.valueOf(true));
			}
			else
			{
				resp.setResult(String.valueOf(false));
			}

		} catch(Exception e) {

			resp.setResult(String.valueOf(false));
		}

		return resp;

	}


	public PollMessage pollStateFlagR(String from, PollMessage pm)
	{

		PollMessage resp = new PollMessage("poll", pm.getCommand());
		resp.setReply(true);

		if(this.updateManager.getState().isStateFlagR())
		{
			resp.setResult(String.valueOf(true));
		}
		else
		{
			resp.setResult(String.valueOf(false));
		}
		return resp;
	}

	public PollMessage pollStateFlagS(String from, PollMessage pm)
	{

		PollMessage resp = new PollMessage("poll", pm.getCommand());
		resp.setReply(true);

		if(this.updateManager.getState().isStateFlagS())
		{
			resp.setResult(String.valueOf(true));
		}
		else
		{
			resp.setResult(String.valueOf(false));
		}
		return resp;
	}

	/**
	 * Request replies are typed "do" rather than "poll". On success a status line is also posted
	 * through notifyStatus. On an exception, String.valueOf turns a null message into the text
	 * "null".
	 */
	public PollMessage requestManualDownload(String from, PollMessage pm)
	{
		PollMessage resp = new PollMessage("do", pm.getCommand());
		this.logger.debug("Incoming Request for Manual Download, from "+from);

		resp.setReply(true);

		try{
			if(this.updateManager.getState().startManualDownload())
			{
				this.logger.debug("Reply Poll for Manual Download, new sequence is started");
				this.updateManager.notifyStatus("Manual Download sequence started");
				resp.setResult(String.valueOf(true));
			}
			else
			{
				this.logger.debug("Reply Poll for Manual Download, new sequence cannot be started");
				resp.setResult(String.valueOf(false));
				resp.setMessage("Unable to start Manual Download");
			}
		} catch(Exception e) {

				resp.setResult(String.valueOf(false));
				resp.setMessage(String.valueOf(e.getMessage()));
		}
		return resp;
	}


	public PollMessage requestManualInstall(String from, PollMessage pm)
	{
		PollMessage resp = new PollMessage("do", pm.getCommand());

		this.logger.debug("Incoming Request for Manual Install, from "+from);

		resp.setReply(true);

		try{
			if(this.updateManager.getState().startManualInstall())
			{
				this.logger.debug("Reply Poll for Manual Install, new sequence is started");
				this.updateManager.notifyStatus("Manual Install sequence started");
				resp.setResult(String.valueOf(true));
			}
			else
			{
				this.logger.debug("Reply Poll for Manual Install, new sequence cannot be started");
				resp.setResult(String.valueOf(false));
				resp.setMessage("Unable to start Manual Install");
			}
		} catch(Exception e) {

				this.logger.debug("Reply Poll for Manual Install, failed to start due to exception: "+e);

				resp.setResult(String.valueOf(false));
				resp.setMessage(String.valueOf(e.getMessage()));
		}
		return resp;
	}


	/**
	 * The target version comes from the message parameter; unlike the download and install
	 * requests, nothing is logged or posted through notifyStatus. requestManualDowngrade below
	 * follows the same steps.
	 */
	public PollMessage requestManualUpgrade(String from, PollMessage pm)
	{

		PollMessage resp = new PollMessage("do", pm.getCommand());

		resp.setReply(true);

		try{
			String targetVersion = pm.getParameter();
			if(this.updateManager.getState().startManualUpgrade(targetVersion))
			{
				resp.setResult(String.valueOf(true));
			}
			else
			{
				resp.setResult(String.valueOf(false));
				resp.setMessage("Unable to start Manual Upgrade to version "+targetVersion);
			}
		} catch(Exception e) {

				resp.setResult(String.valueOf(false));
				resp.setMessage(String.valueOf(e.getMessage()));
		}
		return resp;

	}



	public PollMessage requestManualDowngrade(String from, PollMessage pm)
	{

		PollMessage resp = new PollMessage("do", pm.getCommand());

		resp.setReply(true);

		try{
			String targetVersion = pm.getParameter();
			if(this.updateManager.getState().startManualDowngrade(targetVersion))
			{
				resp.setResult(String.valueOf(true));
			}
			else
			{
				resp.setResult(String.valueOf(false));
				resp.setMessage("Unable to start Manual Downgrade to version "+targetVersion);
			}
		} catch(Exception e) {

				resp.setResult(String.valueOf(false));
				resp.setMessage(String.valueOf(e.getMessage()));
		}
		return resp;
	}

}
