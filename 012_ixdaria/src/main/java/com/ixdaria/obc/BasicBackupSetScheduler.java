/*
 * Launches one backup-set run as a separate process for each accepted schedule request. runBackup
 * first filters requests against the time and schedule id of the last accepted run, then logs
 * progress. When the request has a future stop time and is not immediate, it arms a timer with a
 * Stopper. It then builds a command line for one of several launch styles and hands it to
 * ProcessLauncher, along with a ProcessResult whose ProcessListener refers back to this scheduler.
 * The JVM settings, classpath, option strings, job file and backup set come from inherited fields.
 */
package com.ixdaria.obc;

import java.io.File;

public class BasicBackupSetScheduler extends BaseTaskScheduler
{
	/**
	 * Yields "RunBackupSet", which every branch except the batch-script one passes to the child
	 * JVM as the main class name.
	 */
	private static final String mainClassName = "runBackupSet".replace('r', 'R');

    public BasicBackupSetScheduler(BackupFolder f, Options options, BackupSetEventSource2 eventSource)
    {
        super(f, options, eventSource);
    }

    /**
     * Synchronized so that two requests cannot both pass the check before lastRunTime and
     * lastScheduleId are updated.
     */
    protected final synchronized void runBackup(ScheduleRequest req)
    {
        //
        // CHECK
        //
        long currentTime = System.currentTimeMillis();

        // scheduled runs within 5 minutes of the last run are skipped
        if(!req.immediate) {
            // Scheduled requests are dropped when the last accepted run began less than 300000 ms
            // (5 minutes) ago. Immediate requests skip this test and are dropped only when they
            // repeat the last accepted schedule id.
            if((currentTime - lastRunTime) < 300000L)
               return;
        } else if(req.scheduleId == lastScheduleId){
            return;
        }

        //
        // RUN
        //
        logInfo("Wake Up ...", "BasicBSetScheduler.runBackup");

        if("Initiate Backup".equals(req.name))
          logInfo("Start running server initiated backup.", "BasicBSetScheduler.runBackup");

        //obtain interrupt timer
        long waitTime = req.stopTime - currentTime;

        // The listener is registered on the result before launch; its toString() also serves as
        // the key for the Stopper in stoppers.
        ProcessResult processResult = new ProcessResult();
        ProcessListener processListener = new ProcessListener(this);
        processResult.addListener(processListener);
        Stopper stopper = null;

        // No timer is armed when the run is immediate or the stop time has already passed.
        if(req.immediate || waitTime <= 0)
        {
            logInfo("This backup job will run to its completion.", "BasicBSetScheduler.runBackup");
        }
        else
        {
            // The timer thread receives the remaining time and the Stopper; the Stopper is also
            // stored under the listener's text key.
            stopper = new Stopper();
            InterruptTimerThread timerRunner = new InterruptTimerThread(this, waitTime, stopper);
            timerRunner.start();
            stoppers.put(processListener.toString(),stopper);
            System.out.println(new StringBuffer().append("hmStopper put ").append(processListener.toString()).toString());
            
            // Splits waitTime into hours, minutes and seconds. For example, 7530000 ms is 7530 s,
            // giving 7530/60/60 = 2 hr, 125 % 60 = 5 min and 7530 % 60 = 30 sec.
            logInfo(new StringBuffer().append("This backup job will be interrupted if it still runs after ").append(Long.toString((long)(waitTime/1000/60/60))).append(" hr ").append(Long.toString((long)(waitTime/1000/60) % 60)).append(" min ").append(Long.toString((long)(waitTime/1000)%60)).append(" sec").toString(), "BasicBSetScheduler.runBackup");
            
        }

        // These are recorded before the launch, so a launch that throws still counts as the last
        // run for the 5-minute and schedule-id checks.
        lastRunTime = currentTime;
        lastScheduleId = req.scheduleId;

        logInfo("Start running backup", "BasicBSetScheduler.runBackup");

        //launch the process
        try
        {
            JvmSettings jvmh = config.getJvmSettings();
            // Heap flags come from the JVM settings; a minimum of 128, for example, gives
            // "-Xms128m".
            String sysMxff = new StringBuffer().append("-Xms").append(jvmh.getMinMemory()).append("m").toString();
            String sysMxss = new StringBuffer().append("-Xmx").append(jvmh.getMaxMemory()).append("m").toString();

            String type = "FILE";
            File obcs = appHome.getAbsoluteFile();
            String comm = null;
            String args[] = null;
            
            // type stays "FILE" unless the request names a non-empty backup type, and it is passed
            // right after the backup set id.
            if(req.backupType != null && !"".equals(req.backupType))
            	type = req.backupType;

            // There are three launch styles: the named launcher executable, a "java" command with
            // a classpath of three jars when the classic-JVM flag is set, or "java" with the
            // configured classpath. Every branch ends with comm set to null, so args alone carries
            // the program to run.
            if(launcherName != null) {

                //Using exe or bat
                if(AppFlags.isWindows && "Microsoft Exchange Mail (MAPI)".equals(backupSet.getType())) {
                    //Exchange backupset backs up via a bat
                    args = new String[] {
                        "RunMailBackup.bat",
                        backupSet.getId(),
                        jobFile.getAbsolutePath(),
                        "\"" + "-Dcom.ixdaria.obcs.sch.scheduler=true" + "\""
                    };
                    comm = null;
                    // For this one backup set type on Windows a batch script is named by a
                    // relative path, and obcs now points at bin, which is the directory argument
                    // given to ProcessLauncher.
                    obcs = new File(obcs,"bin");
                } else {
                    // use the exe
                    comm = new StringBuffer().append(obcs.getAbsolutePath()).append(File.separator).append(launcherName).toString();
                    args = new String[] {
                       comm,
                       sysMxff,
                       sysMxss,
                       jvmOptions,
                       systemOptions,
                       "-Dcom.ixdaria.obcs.sch.scheduler=true",
                       "-cp",
                       classPath,
                       mainClassName,
                       obcs.getAbsolutePath(),
                       backupSet.getId(),
                       type,
                       jobFile.getAbsolutePath(),
                    };
                    comm = null;
                }
            } else if(AppFlags.useClassicJvm) {
                // use java
                comm = "java";
                String j2path = obcs.getAbsolutePath();
                int vmMem = 384;
                
                String sCp = new StringBuffer().append(j2path).append(File.separator).append(coreJar).append(File.pathSeparator).append(j2path).append(File.separator).append(libJar).append(File.pathSeparator).append(j2path).append(File.separator).append(extJar).toString();
                // Low-memory mode caps the heap at 384 MB. Otherwise it uses 512 MB and passes a
                // -vm value of 256*1024*1024 = 268435456.
                if(lowMemory){
                    args = new String[] {
                        comm,
                        "-mx" + vmMem + "m",
                        systemOptions,
                        "-Dcom.ixdaria.obcs.sch.scheduler=true",
                        "-cp",
                        sCp,
                        mainClassName,
                        obcs.getAbsolutePath(),
                        backupSet.getId(),
                        type,
                        jobFile.getAbsolutePath(),
                    };
                }else{
                    int vmSize = 512;
                    int nVmMem = 256 * 1024 * 1024;
                    args = new String[] {
                        comm,
                        "-mx" + vmSize + "m",
                        "-vm" + Long.toString(nVmMem),
                        systemOptions,
                        "-Dcom.ixdaria.obcs.sch.scheduler=true",
                        "-cp",
                        sCp,
                        mainClassName,
                        obcs.getAbsolutePath(),
                        backupSet.getId(),
                        type,
                        jobFile.getAbsolutePath(),
                    };
                }
                comm = null;
            } else {
                comm = "java";
                args = new String[] {
                   comm,
                   sysMxff,
                   sysMxss,
                   jvmOptions,
                   systemOptions,
                   "-Dcom.ixdaria.obcs.sch.scheduler=true",
                   "-cp",
                   classPath,
                   mainClassName,
                   obcs.getAbsolutePath(),
                   backupSet.getId(),
                   type,
                   jobFile.getAbsolutePath(),
                };
                comm = null;
            }

            ProcessLauncher.execute(args, comm, obcs, processResult, false);

        }
        catch(Exception e)
        {
            // Any exception from building or launching is logged with its message and not
            // rethrown; lastRunTime has already been updated.
            String display = new StringBuffer().append("Error running backup set").append(" Reason = '").append(e.getMessage()).append("'.").toString();
            logError(display, "BasicBSetScheduler.runBackup");
        }
    }
}
