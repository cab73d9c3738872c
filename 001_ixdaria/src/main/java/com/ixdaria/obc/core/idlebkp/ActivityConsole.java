/*
 * Keeps one activity watcher per backup set, keyed by the set's id in a shared map, and loads the
 * Windows native library the watchers rely on. getOrUpdate and create are the entry points and
 * both run under a shared lock. A set gets a watcher only when at least one of its foreground
 * delay, background delay or timer is enabled. Building a watcher converts its periods to ticks,
 * wraps the settings in an ActivityTimings and starts an ActivityFigureFiller on its own thread;
 * updateSettings swaps in new timings and stop halts the filler. releaseAll stops every watcher
 * and then releases the native resources.
 */
package com.ixdaria.obc.core.idlebkp;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.backup.SystemFlags;
import com.ixdaria.obc.core.bset.rpc.BackupSetManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ActivityConsole {
    private String name;

    private ActivityTimings timings;

    /**
     * Scale factor times 1000. The default constructor's factor of 1.0 gives 1000, so one tick
     * equals one second in toTicks.
     */
    private int scale = 1000;

    /**
     * Raw foreground, background and timer period values as given to the constructor;
     * updateSettings passes the first two through toTicks again.
     */
    private long firstPeriod;

    private long secondPeriod;

    private long thirdPeriod;

    /**
     * Read once at class load from a system property; only the value "true", in any case, turns on
     * the console trace output.
     */
    private static final boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.idlebkp.ActivityConsole.debug"));

    /**
     * Set to true only after the library loads and its function pointers resolve with result 0.
     */
    private static boolean dllLoaded = false;

    private static final Object lock = new Object();

    /**
     * Insertion-ordered map from backup set id to its console; getOrUpdate and create touch it
     * only while holding lock.
     */
    private static HashMap instances = new LinkedHashMap();

    ActivityFigureFiller filler = null;

    public static void loadDLL()
        throws ActivityException
    {
        // Once loaded, later calls return at once without touching the library again.
        if (dllLoaded)
        {
            return;
        }
        dllLoaded = false;
        // Only a Windows system that is not flagged unsupported is handled; every other system
        // gets an ActivityException.
        if (SystemFlags.IS_WINDOWS && !SystemFlags.IS_UNSUPPORTED_OS)
        {
            String dllFile = null;
            if (SystemFlags.IS_64BIT)
            {
                dllFile = "ComputerActivityObserver64";
            }
            else
            {
                dllFile = "ComputerActivityObserver32";
            }
            try
            {
                if (debug)
                    System.out.println(LogUtil.getLogPrefix() + " [ActivityConsole.loadDLL] Loading [" + dllFile + ".dll]");
                // loadLibrary maps the bare name to the platform file name, here the .dll that the
                // debug lines print.
                System.loadLibrary(dllFile);
            }
            catch (SecurityException se)
            {
                String msg = se.getMessage();
                if (debug)
                {
                    System.out.println(LogUtil.getLogPrefix() + " [ActivityConsole.loadDLL][SecurityException] " + msg);
                    se.printStackTrace();
                }
                // A load failure is rethrown as an ActivityException that carries only the library
                // name; the original error is printed only in debug mode.
                throw new ActivityException(dllFile);
            }
            catch (UnsatisfiedLinkError ule)
            {
                String msg = ule.getMessage();
                if (debug)
                {
                    System.out.println(LogUtil.getLogPrefix() + " [ActivityConsole.loadDLL][UnsatisfiedLinkError] " + msg);
                    ule.printStackTrace();
                }
                throw new ActivityException(dllFile);
            }
            dllLoaded = true;
            // A non-zero result from loadFuncPointers leaves dllLoaded false without throwing, so
            // callers learn of it only through isDLLLoaded, and the next loadDLL call tries the
            // load again.
            int retv = PlatformNativeApiCaller.loadFuncPointers();
            dllLoaded &= (retv == 0);
            if (debug)
                System.out.println(LogUtil.getLogPrefix() + " [ActivityConsole.loadDLL] Loaded " + dllFile + ".dll successfully");
        }
        else
        {
            throw new ActivityException("[ActivityConsole.loadDLL] Unsupported operating system");
        }
    }

    public static boolean isDLLLoaded()
    {
        return dllLoaded;
    }

    public static ActivityConsole getOrUpdate(BackupSetInfo backupSetInfo, BackupSetEvent backupSetEvent)
    {
        synchronized (lock)
        {
            ActivityConsole console = (ActivityConsole)instances.get(backupSetInfo.getId());
            if (console != null)
            {
                // With all three features off, an existing console is stopped and dropped, and the
                // null result tells the caller that no watcher remains.
                if (!backupSetInfo.isUseForegroundDelay() && !backupSetInfo.isUseBackgroundDelay() && !backupSetInfo.isUseTimer())
                {
                    console.stop();
                    instances.remove(backupSetInfo.getId());
                    return null;
                }
                console.updateSettings(backupSetInfo.isUseForegroundDelay(), backupSetInfo.getForegroundDelay(), backupSetInfo.isUseBackgroundDelay(), backupSetInfo.getBackgroundDelay(), backupSetInfo.isUseTimer(), backupSetInfo.getTimerDelay());
                // Re-putting under the same key keeps the entry's original position in the
                // insertion-ordered map.
                instances.put(backupSetInfo.getId(), console);
                return console;
            }
            else
            {
                // With no console yet, create applies the same all-off test and may also return
                // null.
                return create(backupSetInfo, backupSetEvent);
            }
        }
    }

    public static ActivityConsole create(BackupSetInfo backupSetInfo, BackupSetEvent backupSetEvent)
    {
        synchronized (lock)
        {
            if (!backupSetInfo.isUseForegroundDelay() && !backupSetInfo.isUseBackgroundDelay() && !backupSetInfo.isUseTimer())
            {
                return null;
            }
            // An existing console is returned as it is; its settings are not refreshed here,
            // unlike in getOrUpdate.
            if (instances.containsKey(backupSetInfo.getId()))
            {
                return (ActivityConsole)instances.get(backupSetInfo.getId());
            }
            Object taskName = null;
            // The console is named from "#" plus the set id. Its constructor already starts the
            // filler thread before the console is registered below.
            ActivityConsole console = new ActivityConsole("#" + backupSetInfo.getId(), backupSetInfo.isUseForegroundDelay(), backupSetInfo.getForegroundDelay(), backupSetInfo.isUseBackgroundDelay(), backupSetInfo.getBackgroundDelay(), backupSetInfo.isUseTimer(), backupSetInfo.getTimerDelay(),
                backupSetEvent);
            instances.put(backupSetInfo.getId(), console);
            return console;
        }
    }

    /**
     * Stops and unregisters the console of the given set; a set with no console is ignored.
     */
    public static void remove(BackupSetInfo backupSetInfo)
    {
        ActivityConsole console = (ActivityConsole)instances.get(backupSetInfo.getId());
        if (console != null)
        {
            console.stop();
            instances.remove(backupSetInfo.getId());
        }
    }

    public static void releaseAll()
    {
        // Every console is stopped before the map is cleared and before the native caller is
        // released.
        Iterator iterator = instances.values().iterator();
        while (iterator.hasNext())
        {
            ActivityConsole console = (ActivityConsole)iterator.next();
            if (console != null)
            {
                console.stop();
            }
        }
        instances.clear();
        BackupSetManager.cleanup();
        PlatformNativeApiCaller.release();
    }

    public ActivityConsole(String targetName, boolean useForegroundDelay, long foregroundDelay, boolean useBackgroundDelay, long backgroundDelay, boolean useTimer, int timerDelay, BackupSetEvent backupSetEvent)
    {
        // Defaults: scale 1.0, a foreground period of 60, a background period of 2, and the timer
        // delay used as the timer period.
        this(targetName, 1.0, useForegroundDelay, foregroundDelay, 60, useBackgroundDelay, backgroundDelay, 2, useTimer, timerDelay, backupSetEvent);
    }

    public ActivityConsole(String targetName, double scale, boolean useForegroundDelay, long foregroundDelay, int foregroundTick, boolean useBackgroundDelay, long backgroundDelay, int backgroundTick,
        boolean useTimer, int timerTick, BackupSetEvent backupSetEvent)
    {
        this.name = targetName;
        this.firstPeriod = foregroundTick;
        this.secondPeriod = backgroundTick;
        this.thirdPeriod = timerTick;
        // For example, a scale of 0.5 stores 500, so toTicks(60) gives 120 ticks.
        this.scale = (int)(scale * 1000.0);
        this.timings = new ActivityTimings(useForegroundDelay, foregroundDelay, toTicks(foregroundTick), useBackgroundDelay, backgroundDelay, toTicks(backgroundTick), useTimer, toTicks(timerTick));
        // The filler gets this console and the timings; the thread is started last, after every
        // field is set.
        this.filler = new ActivityFigureFiller(this, this.timings);
        startFiller();
    }

    public void stop()
    {
        this.filler.stop();
    }

    private int toTicks(long seconds)
    {
        // Converts seconds to ticks as seconds * 1000 / scale, rounded; with scale 1000, 60
        // becomes 60. A result of zero or less, for example from 0 seconds, is raised to 1, so a
        // period is never empty.
        int t = (int)Math.round(seconds * 1000.0 / this.scale);
        if (t <= 0)
            t = 1;
        return t;
    }

    public boolean isActive()
    {
        return this.timings.isActive();
    }

    private void startFiller()
    {
        // Each console starts its own thread, and all of these threads share the same name.
        Thread thread = new Thread(this.filler, "ActivityFigureFiller");
        thread.start();
    }

    public void updateSettings(boolean useForegroundDelay, long foregroundDelay, boolean useBackgroundDelay, long backgroundDelay, boolean useTimer, int timerDelay)
    {
        // Builds a fresh ActivityTimings instead of changing the old one and hands it to the
        // running filler. The foreground and background periods reuse the values stored by the
        // constructor, while the timer period comes from the new timerDelay.
        this.timings = new ActivityTimings(useForegroundDelay, foregroundDelay, toTicks(this.firstPeriod), useBackgroundDelay, backgroundDelay, toTicks(this.secondPeriod), useTimer, toTicks(timerDelay));
        this.filler.setTimings(this.timings);
    }

    static boolean isDebug()
    {
        return debug;
    }

    /**
     * Package-level static read access to a console's name and stored scale.
     */
    static String getName(ActivityConsole x0)
    {
        return x0.name;
    }

    static int getScale(ActivityConsole x0)
    {
        return x0.scale;
    }
}
