/*
 * Runs each due backup task by starting a separate JVM on the RunBackupSet class for this set.
 * Heap, library path and classpath options come from the shared constants. The synchronized
 * runBackup first drops a repeated immediate task, or a scheduled one within five minutes of the
 * last start. A task ending in the future gets a Stopper, registered under the listener's string,
 * and a StopperThread counting down to that end. Which launcher is used depends on the executables
 * found, the set type and the run-as credentials.
 */
package com.ixdaria.obcs;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BasicBSetScheduler extends AbstractBackupScheduler {

	/**
	 * Evaluates to "RunBackupSet", given to the child JVM as the class to run after the classpath.
	 */
	private static final String	RUN_BACKUP_SET_METHOD														= "runBackupSet".replace('r', 'R');

	public BasicBSetScheduler(AppPaths settings, BackupSet backupSet, OutputListener logger) {
		super(settings, backupSet, logger);
	}

	protected synchronized void runBackup(BackupTask backupTask) {
		long now = System.currentTimeMillis();

		// An immediate task is dropped only if its time equals the last launched task's time. Any
		// other task is refused within 300000 ms (five minutes) of the last start.
		if (backupTask.immediate) {
			if (backupTask.time == lastBackupTime) {
				return;
			} // end if (backupTask.time == lastBackupTime)
		} // end if (backupTask.immediate)
		else {
			if ((now - lastRunTime) < 300000L) {
				return;
			}
		}

		String fnName = "BasicBSetScheduler.runBackup";

		// Server-initiated tasks are refused while the IPC client is active, and that skip is
		// logged once.
		if ("Initiate Backup".equals(backupTask.name)) {

			if (isRunning()) {

				if (!skipLogged) {
					logInfo("Backup is still running. Initiated backup skipped.", fnName);
					skipLogged = true;
				} // end if (!skipLogged)
				return;
			} // end if (isRunning())
			skipLogged = false;

			logInfo("Wake Up ...", fnName);
			logInfo("Start running server initiated backup.", fnName);
		} // end if ("Initiate Backup".equals(backupTask.name))
		else {
			logInfo("Wake Up ...", fnName);
		} // end if ("Initiate Backup".equals(backupTask.name)) ... else

		// Time left until the task's end. An end 2 hours away gives 7,200,000 ms, logged as 2 hr 0
		// min 0 sec. Zero or less sets no time limit.
		long delay = backupTask.endTime - now;
		ProcessRunner runner = new ProcessRunner();

		BackupProcessListener bsListener = new BackupProcessListener(this);
		runner.addListener(bsListener);

		Stopper stopper = null;

		if (backupTask.immediate) {
			logInfo("This backup job will run to its completion.", fnName);
		} // end if (backupTask.immediate)
		else if (delay > 0) {
			// Keyed by the listener's toString so BackupProcessListener.onFinish can find and stop
			// it. The base stop method also stops it.
			stopper = new Stopper();

			// Create a timer to count down and stop the backup task when time is up
			StopperThread stopperThread = new StopperThread(this, delay, stopper);
			stopperThread.start();

			stoppers.put(bsListener.toString(), stopper);
			if (DEBUG) {
				System.out.println(new StringBuffer().append("hmStopper put ").append(bsListener.toString()).toString());
			}

			logInfo(new StringBuffer().append("This backup job will be interrupted if it still runs after ").append(Long.toString(delay / 1000 / 60 / 60))
					.append(" hr ").append(Long.toString((delay / 1000 / 60) % 60)).append(" min ").append(Long.toString((delay / 1000) % 60)).append(" sec")
					.toString(), fnName);
		} // end if (backupTask.immediate) ... else if (delay > 0)
		else {
			logInfo("This backup job will run to its completion.", fnName);
		} // end if (backupTask.immediate) ... else

		// Recorded before launch, so a launch that fails still counts for the five-minute guard
		// and the repeat check.
		lastRunTime = now;
		lastBackupTime = backupTask.time;

		logInfo("Start running backup", fnName);

		try {
			boolean isExchange = "Microsoft Exchange Mail (MAPI)".equals(backupSet.getType());

			MemorySettings ms = settings.getMemorySettings();
			String xmsOption = new StringBuffer().append("-Xms").append(ms.getMinHeap()).append("m").toString();
			String xmxOption = new StringBuffer().append("-Xmx").append(ms.getMaxHeap()).append("m").toString();

			// for Exchange only, cap the max heap at 1200m
			if (isExchange) {
				try {
					// For example, 2048 becomes -Xmx1200m and 512 stays -Xmx512m. A value that is
					// not an integer gives -Xmx1200m.
					int maxMem = Integer.parseInt(ms.getMaxHeap());
					if (maxMem > 1200) {
						maxMem = 1200;
					}
					xmxOption = new StringBuffer().append("-Xmx").append(maxMem).append("m").toString();
				} // end try
				catch (NumberFormatException e) {
					xmxOption = new StringBuffer().append("-Xmx").append("1200").append("m").toString();
				} // end catch
			} // end if (isExchange)

			// The task type is passed to the child as its label, and a null or empty type means
			// FILE.
			String label = "FILE";
			File f = homeDir.getAbsoluteFile();

			if (backupTask.type != null && !"".equals(backupTask.type)) {
				label = backupTask.type;
			} // end if (backupTask.type != null && !"".equals(backupTask.type))

			String vc = backupSet.getVc();
			String vcUser = backupSet.getVcUser();
			String vcPswd = backupSet.getVcPassword();

			// Run-as launch needs a non-empty vc and vcUser, run-as support in AppConfig, and a
			// set that requires it or is one of the three listed types. Otherwise the child is
			// started normally.
			boolean useInternalShutdown = vc == null || "".equals(vc) || vcUser == null || "".equals(vcUser);
			useInternalShutdown = !(useInternalShutdown) && AppConfig.isRunAsSupported()
					&& (backupSet.isRunAsRequired() || "VMware Virtualization".equals(backupSet.getType()) || "Microsoft Exchange Mail (MAPI)".equals(backupSet.getType())
							|| "Microsoft Windows Virtualization".equals(backupSet.getType()));

			// A bundled executable was found, so it is started by its absolute path under homeDir.
			if (jvmJavaExe != null) {

				// Exchange use JRE only
				if (isExchange) {
					// Falls back to the JVM executable when no JRE one was found. This launch
					// passes "." and a fixed FILE label instead of the home path and the task
					// label.
					String javaExe = new StringBuffer().append(f.getAbsolutePath()).append(File.separator).append((jreJavaExe != null) ? jreJavaExe : jvmJavaExe)
							.toString();
					String[] args = {
							javaExe,
							xmsOption,
							xmxOption,
							JVM_XRS_OPTION,
							LIBRARY_PATH_OPTION,
							"-Dcom.ixdaria.obcs.sch.scheduler=true",
							"-cp",
							CLASSPATH,
							RUN_BACKUP_SET_METHOD,
							".",
							backupSet.getId(),
							"FILE",
							dataDir.getAbsolutePath() };

					// The environment stays null unless AppConfig.PREPEND_JRE_PATH is set.
					String[] env = null;
					if (AppConfig.PREPEND_JRE_PATH)
						env = buildEnvironment();

					if (useInternalShutdown) {
						ProcessExecutor.executeAs(args, env, f, runner, false, vcPswd, vc, vcUser);
					} else {
						ProcessExecutor.execute(args, env, f, runner, false);
					}
				}
				else {
					String javaExe = new StringBuffer().append(f.getAbsolutePath()).append(File.separator).append(jvmJavaExe).toString();
					String[] args = {
							javaExe,
							xmsOption,
							xmxOption,
							JVM_XRS_OPTION,
							LIBRARY_PATH_OPTION,
							"-Dcom.ixdaria.obcs.sch.scheduler=true",
							"-cp",
							CLASSPATH,
							RUN_BACKUP_SET_METHOD,
							f.getAbsolutePath(),
							backupSet.getId(),
							label,
							dataDir.getAbsolutePath() };

					if (useInternalShutdown) {
						ProcessExecutor.executeAs(args, null, f, runner, false, vcPswd, vc, vcUser);
					} else {
						ProcessExecutor.execute(args, null, f, runner, false);
					}
				}
			} // end if (jvmJavaExe != null)
			else if (AppConfig.LEGACY_JVM) {
				// Legacy launch runs java from PATH with an absolute classpath built from the home
				// path, and fixed heap options chosen by IS_JAVA_14.
				String javaExe = "java";
				String binDir = f.getAbsolutePath();
				String classpath = new StringBuffer().append(binDir).append(File.separator).append(BIN_DIR).append(File.pathSeparator).append(binDir)
						.append(File.separator).append(OBC_JAR).append(File.pathSeparator).append(binDir).append(File.separator).append(OBC_LIB_JAR).toString();

				if (IS_JAVA_14) {
					String[] args = { javaExe, "-mx384m", LIBRARY_PATH_OPTION, "-Dcom.ixdaria.obcs.sch.scheduler=true", "-cp", classpath, RUN_BACKUP_SET_METHOD,
							f.getAbsolutePath(), backupSet.getId(), label, dataDir.getAbsolutePath() };
					ProcessExecutor.execute(args, null, f, runner, false);
				} // end if (IS_JAVA_14)
				else {
					String[] args = { javaExe, "-mx512m",
							new StringBuffer().append("-vm").append(Long.toString(268435456L)).toString(), LIBRARY_PATH_OPTION,
							"-Dcom.ixdaria.obcs.sch.scheduler=true", "-cp", classpath, RUN_BACKUP_SET_METHOD, f.getAbsolutePath(), backupSet.getId(), label,
							dataDir.getAbsolutePath() };
					ProcessExecutor.execute(args, null, f, runner, false);
				} // end if (IS_JAVA_14) ... else
			} else {
				// Last fallback runs java from PATH with the relative CLASSPATH and the configured
				// heap settings.
				String[] args = {
						"java",
						xmsOption,
						xmxOption,
						JVM_XRS_OPTION,
						LIBRARY_PATH_OPTION,
						"-Dcom.ixdaria.obcs.sch.scheduler=true",
						"-cp",
						CLASSPATH,
						RUN_BACKUP_SET_METHOD,
						f.getAbsolutePath(),
						backupSet.getId(),
						label,
						dataDir.getAbsolutePath() };

				ProcessExecutor.execute(args, null, f, runner, false);
			} // end if (jvmJavaExe != null) ... else if (AppConfig.LEGACY_JVM)

		} // end try
		catch (Exception e) {
			// A launch failure is logged, and a stopper, if one was created, is stopped.
			logError(new StringBuffer().append("Error running backup set ").append("Reason = '").append(e.getMessage()).append("'.").toString(), fnName);
			if (stopper != null) {
				stopper.stop();
			}
		} // end catch
	}

	/**
	 * This build the environment for the Exchange backup specific only that use JRE. We want to put the JRE directory at the front of PATH, so the bundled java.exe has a
	 * higher priority than the vendor java runtime.
	 */
	protected String[] buildEnvironment() {

		// Copies the whole current environment into NAME=value strings, one per entry. The folder
		// of jreJavaExe is put in front of PATH, and only a key spelled exactly PATH is changed.
		Map envMap = System.getenv();

		Set envSet = envMap.entrySet();

		String env[] = new String[envMap.size()];

		int i = 0;
		for (Iterator iter = envSet.iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			if (key.equals("PATH")) {
				value = new StringBuffer().append(PathUtils.getParent(jreJavaExe)).append(File.pathSeparator).append(value).toString();
			}
			env[i] = new StringBuffer().append(key).append("=").append(value).toString();
			i++;
		}
		return env;
	}
}
