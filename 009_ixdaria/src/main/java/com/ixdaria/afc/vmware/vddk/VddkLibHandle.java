/*
 * Holds one native VDDK library handle together with the VddkLibNative object that reaches the JNI
 * methods, and exposes connection, disk, metadata and sector calls on it. init must succeed before
 * the other calls do anything: each checks that handle is non-zero and otherwise returns 0, null
 * or false instead of calling native code. The connected field records whether the library was
 * initialised, and release uses it to call deinitial before deleting the handle. Native errors
 * collect in the VddkLibNative queue and getLastError takes them out.
 */
package com.ixdaria.afc.vmware.vddk;

import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.RestoreRuntime;

import java.io.File;
import java.util.ArrayList;

public class VddkLibHandle
{
	private long handle = 0;
	private boolean connected = false;

	private VddkLibNative nativeLib;
	private boolean debug = false;

	// construction
	public VddkLibHandle(VddkCallbacks callback, boolean debug) throws VddkLoadException
	{
		// Constructing VddkLibNative loads the native libraries; callbacks are attached before
		// configureLibraryPath so its debug log lines reach them.
		this.debug = debug;

		nativeLib = new VddkLibNative();
		nativeLib.setCallbacks(callback);

		configureLibraryPath();
	}

	public String getLastError()
	{
		// popErrMsg empties the queue, so errors after the first are dropped and the next call
		// returns null until a new error arrives.
		String[] codes = nativeLib.popErrMsg();
		if ((codes != null) && (codes.length > 0))
		{
			return codes[0];
		}
		return null;
	}

	private void configureLibraryPath() throws VddkLoadException
	{
		// PATH is changed only when the runtime uses Windows paths; elsewhere the method only logs
		// LD_LIBRARY_PATH in debug mode.
		String sName = RestoreRuntime.USES_WINDOWS_PATH ? "PATH" : "LD_LIBRARY_PATH";
		if (RestoreRuntime.USES_WINDOWS_PATH)
		{
			String sLibraryPath = VddkLibNative.getLibraryPath();
			String sNewPath = null;

			// The do-while(false) block runs once and lets break jump to the logging when no
			// library path was found.
			do
			{
				// Check if new library path is valid
				if ((sLibraryPath == null) || ("".equals(sLibraryPath)))
					break;

				// Prepend library path to OS enviroment variable if needed
				String sPath = nativeLib.getenv(sName);
				if ((sPath != null) && !("".equals(sPath)))
				{
					String sSeparator = RestoreRuntime.USES_WINDOWS_PATH ? ";" : ":";
					String[] sPathList = StringUtil.split(sPath, sSeparator);
					boolean bExist = false;
					if (sPathList != null)
					{
						for (String sValue : sPathList)
						{
							File dfPath = new File(sValue);
							sValue = VddkLibNative.getPath(dfPath);
							// Each PATH entry is canonicalised before a case-insensitive compare,
							// so the folder is not added again when already present under another
							// case or form.
							if (sLibraryPath.compareToIgnoreCase(sValue) == 0)
							{
								bExist = true;
								break;
							}
						}
						// A missing folder is prepended, e.g. library C:\a and PATH C:\b give
						// C:\a;C:\b; when present, sNewPath stays null and PATH is left alone.
						sNewPath = bExist ? null : (sLibraryPath + sSeparator + sPath);
					}
					else
					{
						sNewPath = sLibraryPath;
					}
				}
				else
				{
					sNewPath = sLibraryPath;
				}

				// Set new library path to OS enviroment variable
				if ((sNewPath != null) && !("".equals(sNewPath)))
				{
					// putenv runs in native code, so it changes the process environment rather
					// than the JVM's copy; a zero result is logged as success.
					int iResult = nativeLib.putenv(sName + "=" + sNewPath);
					if (debug)
					{
						if (iResult == 0)
						{
							nativeLib.callbackLog("[VddkLib] set OS \"" + sName + "\" done");
						}
						else
						{
							nativeLib.callbackLog("[VddkLib] set OS \"" + sName + "\" fail");
						}
					}
				}
			}
			while (false);
		}

		// Just log java/os library path
		if (debug)
		{
			// The two lines can differ because System.getenv does not see values set through the
			// native putenv.
			nativeLib.callbackLog("Java \"" + sName + "\" = " + System.getenv(sName));
			nativeLib.callbackLog("  OS \"" + sName + "\" = " + nativeLib.getenv(sName));
		}
	}

	public void log(String s)
	{
		if (debug)
		{
			System.out.println("[VddkLib]" + s);
		}
	}

	public String getVersion()
	{
		if (nativeLib != null)
		{
			return nativeLib.getLibVersion();
		}
		return null;
	}

	public boolean init(boolean log, boolean debug, int majorVersion, int minorVersion, String transportDt, String configFilePath)
	{
		boolean ok = false;
		// Any earlier handle is released first, so calling init again frees the previous one.
		release();
		handle = nativeLib.createVddkHandle(log, debug);

		if (handle != 0)
		{
		    ok = nativeLib.initial(handle, majorVersion, minorVersion, transportDt, configFilePath);
		    // connected here means the library was initialised, which release checks before
		    // calling deinitial.
		    connected = ok;
		}
		if (!ok)
		{
			release();
		}
		return ok;
	}

	public void release()
	{
		if (handle != 0)
		{
			if (connected)
			{
				nativeLib.deinitial(handle);
				connected = false;
			}
			nativeLib.deleteVddkHandle(handle);
			handle = 0;
		}
	}

	public VddkConnection connect(String vm, String host, String user, String password, String sslthumb, int port, String sEncryptMode, String sHostID)
	{
		boolean ok = false;
		VddkConnection cnx = new VddkConnection(this);
		try
		{
			if (handle != 0)
			{
				disconnect(cnx);

				cnx.cnxHandle = nativeLib.createCnxParams(handle, vm, host, user, password, sslthumb, port, sEncryptMode);
				if (cnx.cnxHandle != 0)
				{
					if (sHostID != null)
					{
						// Access is prepared only when a host ID is given; storing it as accessKey
						// makes disconnect call doEndAccess later.
						nativeLib.doPrepareAccess(handle, cnx.cnxHandle, sHostID, false);
						cnx.accessKey = sHostID;
					}
					String transportDt = null;
					String configFilePath = null;
					ok = nativeLib.connect(handle, cnx.cnxHandle, false, true, transportDt, configFilePath);
					if (ok)
					{
						cnx.connected = true;
					}
				}
			}
		}
		finally
		{
			// On any failure or exception the connection is torn down in the order disconnect, end
			// access, delete parameters, and null is returned.
			if (!ok)
			{
				disconnect(cnx);
			}
		}
		return ok ? cnx : null;
	}

	public void disconnect(VddkConnection cnx)
	{
		if ((cnx != null) && (handle != 0))
		{
			if (cnx.connected)
			{
				nativeLib.disconnect(handle);
				cnx.connected = false;
			}
			if (cnx.accessKey != null)
			{
				nativeLib.doEndAccess(handle, cnx.cnxHandle, cnx.accessKey, false);
				cnx.accessKey = null;
			}
			if (cnx.cnxHandle != 0)
			{
				nativeLib.deleteCnxParams(handle, cnx.cnxHandle);
				cnx.cnxHandle = 0;
			}
		}
	}

	public long openDisk(VddkConnection cnx, String diskPath, boolean readOnly)
	{
		String mode = "VIXDISKLIB_FLAG_OPEN_READ_ONLY";
		long diskHandle = 0;

		if ((handle != 0) && (cnx != null) && (cnx.connected))
		{
			String[] flags = null;

			if (readOnly)
			{
				// Only read-only opens pass a flag; a writable open passes null flags.
				flags = new String[] { mode };
			}
			diskHandle = nativeLib.createDiskHandle(handle, diskPath, flags);
		}
		return diskHandle;
	}

	public void closeDisk(long diskHandle)
	{
		if ((handle != 0) && (diskHandle != 0))
		{
			nativeLib.deleteDiskHandle(diskHandle);
		}
	}

	// Get data separator char
	public String getDataSeparator()
	{
		if (handle != 0)
		{
			return nativeLib.getDataSeparator(handle);
		}
		return null;
	}

	public ArrayList getMetaData(long diskHandle)
	{
		if ((handle != 0) && (diskHandle != 0))
		{
			return nativeLib.doGetMetaData(handle, diskHandle);
		}
		return null;
	}

	public boolean writeMetaData(long diskHandle, String key, String value)
	{
		return ((handle != 0) && (diskHandle != 0) && nativeLib.doWriteMetaData(handle, diskHandle, key, value));
	}

	public byte[] readSector(long diskHandle, long lof, long blockcount)
	{
		if ((handle != 0) && (diskHandle != 0) && (lof >= 0) && (blockcount > 0))
		{
			return nativeLib.doReadSector(handle, diskHandle, lof, blockcount);
		}
		return null;
	}

	public boolean writeSector(long diskHandle, long lof, long blockcount, byte[] data)
	{
		if ((handle != 0) && (diskHandle != 0) && (lof >= 0) && (blockcount > 0) && (data != null))
		{
			// check if data length is matched with sector size x blocks
			long sectorSize = nativeLib.getSectorSize(handle, diskHandle);
			// The buffer must hold at least sectorSize times blockcount bytes; a shorter one
			// returns false without writing.
			if (data.length >= (sectorSize * blockcount))
			{
				return nativeLib.doWriteSector(handle, diskHandle, lof, blockcount, data);
			}
		}
		return false;
	}

	public long sectorOf(long diskHandle, long begin)
	{
		if ((handle != 0) && (diskHandle != 0) && (begin >= 0))
		{
			// Example with 512-byte sectors: begin 1000 gives sector 1.
			return begin / nativeLib.getSectorSize(handle, diskHandle);
		}
		return -1;
	}

	public long sectorCount(long diskHandle, long length)
	{
		if ((handle != 0) && (diskHandle != 0) && (length > 0))
		{
			// round up to whole sectors
			long sectorSize = nativeLib.getSectorSize(handle, diskHandle);
			// Example with 512-byte sectors: length 1000 gives 1 full sector with remainder 488,
			// so the count becomes 2.
			long count = length / sectorSize;
			if ((length % sectorSize) > 0)
			{
				count++;
			}
			return count;
		}
		return 0;
	}

	public long sectorsToBytes(long diskHandle, long count)
	{
		if ((handle != 0) && (diskHandle != 0) && (count > 0))
		{
			return count * nativeLib.getSectorSize(handle, diskHandle);
		}
		return 0;
	}

	public long roundedBytes(long diskHandle, long length)
	{
		// Rounds length up to a sector boundary, e.g. 1000 with 512-byte sectors becomes 1024; a
		// non-positive length gives 0.
		return sectorsToBytes(diskHandle, sectorCount(diskHandle, length));
	}
}
