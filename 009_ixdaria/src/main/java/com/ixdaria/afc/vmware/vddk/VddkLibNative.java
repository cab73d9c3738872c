/*
 * Loads the disk library and the JNI bridge and declares the native methods that VddkLibHandle
 * calls. The first constructor call finds an X64 or X86 subfolder on java.library.path and loads
 * both libraries from it, recording success in a static flag so later instances skip loading.
 * Native code reports through callbackLog and callbackError, whose names createVddkHandle passes
 * down as strings; errors are queued in a per-instance list that popErrMsg drains. Messages go to
 * the VddkCallbacks object when one is set, else to standard output.
 */
package com.ixdaria.afc.vmware.vddk;

import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.RestoreRuntime;

import java.io.File;
import java.util.ArrayList;

public class VddkLibNative
{
    /**
     * Loaded in this order on the first construction, each from the folder getLibraryPath finds.
     */
    private static final String[] libraryNames = new String[] {
        "vixDiskLib",
        "VddkJNI"
    };

    /**
     * Static, so loading happens once per JVM; it is set only after both loads return, so a failed
     * load is tried again by the next constructor.
     */
    private static boolean libraryLoaded = false;

    // Callback functions in Java
    // native call to the Java callbacks
    public void callbackLog(String s)
    {
        if (callbacks != null)
        {
            callbacks.onLog(s);
        }
        else
        {
            System.out.println(getName() + " " + s);
        }
    }

    public void callbackError(String s)
    {
        // Errors are reported only when debug was enabled in createVddkHandle, but every error is
        // queued for popErrMsg.
        if (debugEnabled)
        {
            if (callbacks != null)
            {
                callbacks.onError(s);
            }
            else
            {
                System.out.println(getName() + " Error: " + s);
            }
        }

        addError(s);
    }

    //------------------------------------------------------
    // Native methods
    // for VixDiskLib Initial and Connection
    public native ArrayList getVddkDiskTypes();
    public native ArrayList getVddkAdapterTypes();
    public native ArrayList getVddkCredTypes();
    //open flags
    public native ArrayList getVddkDiskOpenTypes();
    public native String    getLibVersion();

    //create handle and delete handle
    private native long createVddkHandle(String funcLog, String funcError);
    public native void deleteVddkHandle(long handle);

    //create CnxParamsHandle native methods
    public native long createCnxParams(long lHandle, String vmPathSpec, String host, String user, String password, String thumbPrint, int port, String sslCert);

    //delete CnxParamsHandle native methods
    public native void deleteCnxParams(long lHandle, long lCnxHandle);

    //inital and de-inital
    public native boolean initial(long lHandle, int majorVersion, int minorVersion, String transprotDT, String configFilePath);
    public native void    deinitial(long lHandle);

    //connect and disconnect
    public native boolean connect(long lHandle, long lCnxHandle, boolean raGMode, boolean bUseSsl, String trn, String hnm);
    public native void    disconnect(long lHandle);

    //VIXHandle connection
    public native long createDiskHandle(long handle, String path, String[] flags);

    public native void deleteDiskHandle(long diskHandle);

    //prepare and end access
    public native boolean doPrepareAccess(long handle, long cnxparamshandle, String hostID, boolean brelated);
    public native boolean doEndAccess(long handle, long cnxparamshandle, String hostID, boolean brelated);

    //Below: call vixDiskLib DO Function
    public native String getDataSeparator(long handle);

    // disk info
    public native ArrayList doGetDiskInfo(long handle, long diskHandle);

    //metadata
    public native ArrayList doGetMetaData(long handle, long diskHandle);
    public native String doReadMetaData(long handle, long diskHandle, String key);
    public native boolean doWriteMetaData(long handle, long diskHandle, String key, String data);

    // block operations
    // return: data size per block
    public native long getSectorSize(long handle, long diskHandle);

    //return: block data
    public native byte[] doReadSector(long handle, long diskHandle, long lof, long blockcount);
    //inlof: starting block number;
    //blockcount: number of blocks
    
    // write sector
    // true when write successfully
    public native boolean  doWriteSector(long handle, long diskHandle, long lof, long blockcount, byte[] data);

    // set/get environment variables
    public native int      putenv(String envString);
    public native String    getenv(String envString);

    // --------------------------------
    // construction
    // --------------------------------

    public static String getPath(File df)
    {
        // The canonical pathname string denotes the same file system object as does the given path name string.
        String sPath = "";
        try
        {
            // Falls back to the absolute path when canonicalisation throws, e.g. on an I/O error.
            sPath = df.getCanonicalFile().getPath();
        }
        catch (Exception e)
        {
            sPath = df.getAbsolutePath();
        }
        return sPath;
    }

    public static String getLibraryPath() throws VddkLoadException
    {
        String sPath = System.getProperty("java.library.path");
        String fs = File.separator;
        String sPathSeparator = (RestoreRuntime.USES_WINDOWS_PATH ? ";" : ":");

        String[] sPathList = StringUtil.split(sPath, sPathSeparator);
        // The subfolder follows JVM bitness: on 64-bit a library path entry /opt/lib is tried as
        // /opt/lib/X64.
        String sSubPath = fs + (RestoreRuntime.IS_64BIT ? "X64" : "X86");

        if (sPathList != null)
        {
            for (String sValue : sPathList)
            {
                File dfPath = new File(sValue + sSubPath);
                if (dfPath.exists())
                {
                    // The first existing candidate wins and is returned in canonical form; if none
                    // exists a VddkLoadException is thrown.
                    sPath = getPath(dfPath);
                    return sPath;
                }
            }
        }
        throw new VddkLoadException("Cannot find defined library path");
    }

    // load native libraries: vixDiskLib.dll(win) / libvixDiskLib.so(unix)
    private synchronized void loadNativeLibraries() throws VddkLoadException
    {
        if (!libraryLoaded)
        {
            String sPath = getLibraryPath();
            for (String value : libraryNames)
            {
                if (sPath != null)
                {
                    // mapLibraryName turns each base name into the platform file name, which is
                    // joined to the found folder for System.load.
                    System.load(sPath + File.separator + System.mapLibraryName(value));
                }
                else
                {
                    System.loadLibrary(value);
                }
            }
            libraryLoaded = true;
        }
    }

    public VddkLibNative() throws VddkLoadException
    {
        loadNativeLibraries();
    }

    public String toString()
    {
        return getName();
    }

    public static String getName()
    {
        return "vddkLib";
    }

    private VddkCallbacks callbacks = null;
    public void setCallbacks(VddkCallbacks cb)
    {
        callbacks = cb;
    }

    private boolean debugEnabled = false;
    private ArrayList<String> errors = new ArrayList<String>();
    private void addError(String s)
    {
        errors.add(s);
    }

    public String[] popErrMsg()
    {
        String[] eCodes = null;
        // Returns null when nothing is queued; otherwise returns every queued message in arrival
        // order and empties the queue.
        if ((errors != null) && (errors.size() > 0))
        {
            eCodes = errors.toArray(new String[errors.size()]);
            errors.clear();
        }
        return eCodes;
    }

    // get vddk handle
    public long createVddkHandle()
    {
        // Passes no callback names, so native code gets neither log nor error callbacks and
        // debugEnabled keeps its previous value.
        return createVddkHandle(null, null);
    }

    public long createVddkHandle(boolean log, boolean debug)
    {
        String sCallbackLog = null;
        String sCallbackError = null;

        if (log)
        {
            // The log callback is named only when logging is requested; the error callback is
            // always named so native errors reach the queue, while debug only decides whether they
            // are also reported.
            sCallbackLog = "callbackLog";
        }

        debugEnabled = debug;
        sCallbackError = "callbackError";

        return createVddkHandle(sCallbackLog, sCallbackError);
    }

}
