package com.ixdaria.ani.util;

/**
 * A process that WindowsUtil.createProcessAsUserN started; the native code fills in its handles.
 */
public class WinProcess {
    private long processHandle;
    private long threadHandle;

    public WinProcess(long processHandle, long threadHandle) {
        this.processHandle = processHandle;
        this.threadHandle = threadHandle;
    }
}
