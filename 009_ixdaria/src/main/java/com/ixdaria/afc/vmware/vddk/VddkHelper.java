/*
 * Wraps VddkLibHandle calls in static helpers that turn failure returns into
 * VddkOperationException. A caller opens the library with openLib or openLibWithPaths, gets a
 * connection from connectVm, then a disk handle from openDisk, and uses that handle for metadata
 * and sector calls; closeDisk, disconnectVm and closeLib undo these steps. Each helper rejects a
 * null library handle or a zero disk handle before reaching native code, and where the handle
 * reports failure the message comes from getLastError.
 */
package com.ixdaria.afc.vmware.vddk;

import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.RestoreRuntime;

import java.util.ArrayList;

public class VddkHelper
{
	public static VddkLibHandle openLib(VddkCallbacks cb, boolean bLog, boolean bDebug, int majorVersion, int minorVersion, boolean bVerboseMode)
	{
		String sTransportDt = null;
		String sConfigFilePath = VddkFlags.CONFIG_FILE_PATH;
		// FORCE_DEBUG is ORed into all three flags, so when it is true logging, debug and verbose
		// mode are all on whatever the caller passed; the transport list is left null.
		return openLibWithPaths(cb, VddkFlags.FORCE_DEBUG | bLog, VddkFlags.FORCE_DEBUG | bDebug, majorVersion, minorVersion, sTransportDt, sConfigFilePath, VddkFlags.FORCE_DEBUG | bVerboseMode);
	}

	public static VddkLibHandle openLibWithPaths(VddkCallbacks cb, boolean bLog, boolean bDebug, int majorVersion, int minorVersion, String sTransportDt, String sConfigFilePath, boolean bVerboseMode)
	{
		String sVddkVersion = null;
		VddkLibHandle handle = null;
		try
		{
			try
			{
				try
				{
					// Any Throwable from construction, such as a failure to load the native
					// libraries, is rewrapped as an Exception so the catch below builds the error
					// message and releases the handle.
					handle = new VddkLibHandle(cb, bVerboseMode);
				}
				catch (Throwable t)
				{
					throw new Exception(t.getMessage());
				}

				// The version is read before init so that a failed init can still report which
				// library version was loaded.
				sVddkVersion = handle.getVersion();
				if (bVerboseMode && (cb != null))
				{
					cb.onLog("initial VddkLib with server version: " + majorVersion + "." + minorVersion);
				}

				boolean bResult = handle.init(bLog, bDebug, majorVersion, minorVersion, sTransportDt, sConfigFilePath);
				if (!bResult)
				{
					if (bVerboseMode && (cb != null))
					{
						cb.onLog("initial VddkLib fail");
					}

					// getLastError returns the first queued native error and clears the whole
					// queue.
					throw new Exception(handle.getLastError());
				}
				// Without a callback the start message goes through handle.log, which prints only
				// when the handle was built in verbose mode.
				if (cb == null)
				{
					logMessage(handle, "initial VddkLib with server version: " + majorVersion + "." + minorVersion);
				}
			}
			catch (Exception e)    // JNI will throw exception if cannot find vixDiskLib.dll
			{
				String sMsg = "Fail to initialize VDDK library ";
				if ((sVddkVersion != null) && !("".equals(sVddkVersion)))
				{
					sMsg += sVddkVersion + " ";
				}

				// For example, major 6 and minor 5 give a message ending in "with server version
				// 6.5"; the library version is inserted before it only when non-empty.
				sMsg += "with server version " + majorVersion + "." + minorVersion;

				// The vSphere client hint is added only on 32-bit Windows and only when the cause
				// mentions ".dll", compared in lower case.
				if (RestoreRuntime.IS_WINDOWS && !RestoreRuntime.IS_64BIT)
				{
					if ((e.getMessage() != null) && e.getMessage().toLowerCase().contains(".dll"))
					{
						sMsg += ". It is required to install vSphere client to run backup on 32-bit Windows";
					}
				}
				// closeLib accepts null, which is what handle still holds when the constructor
				// itself failed.
				closeLib(handle);
				throw new VddkOperationException(sMsg, e.getMessage());
			}

			return handle;
		}
		catch (Throwable t)
		{
			// sneakyThrow lets the VddkOperationException, or any other throwable, leave this
			// method without wrapping, although the method declares no throws clause.
			throw sneakyThrow(t);
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		// The cast to T is erased at runtime, so the original throwable is thrown unchanged; the
		// return type only lets callers write throw.
		throw (T) t;
	}

	public static void closeLib(VddkLibHandle handle)
	{
		if (handle != null)
		{
			handle.release();
		}
	}

	public static VddkConnection connectVm(VddkLibHandle handle, String sHost, String sUname, String sPassword, String sVmPath, String sHostID) throws VddkOperationException
	{
		VddkConnection conn = null;

		if (handle == null)
		{
			throw new VddkOperationException("Fail to initialize library (VDDK)");
		}

		// The VM path is passed as a "vmPath=" spec with null thumbprint and encryption mode and
		// port 0; a null result means the native connect failed or the library handle was zero.
		conn = handle.connect("vmPath=" + sVmPath, sHost, sUname, sPassword, null, 0, null, sHostID);

		if (conn == null)
		{
			throw new VddkOperationException("Fail to connect VM (VDDK)", handle.getLastError());
		}
		return conn;
	}

	public static void disconnectVm(VddkLibHandle handle, VddkConnection conn)
	{
		if ((handle != null) && (conn != null))
		{
			handle.disconnect(conn);
		}
	}

	public static long openDisk(VddkLibHandle handle, VddkConnection conn, String diskPath, boolean readOnly) throws VddkOperationException
	{
		if (handle == null)
		{
			throw new VddkOperationException("Fail to initialize library (VDDK)");
		}
		if (conn == null)
		{
			throw new VddkOperationException("Fail to connect VM (VDDK)");
		}
		if ((diskPath == null) || ("".equals(diskPath)))
		{
			throw new VddkOperationException("Fail to connect VM disk (VDDK)");
		}

		// A zero disk handle is the failure value, also returned when the connection is not marked
		// connected.
		long diskHandle = handle.openDisk(conn, diskPath, readOnly);

		if (diskHandle == 0)
		{
			throw new VddkOperationException("Fail to connect VM disk (VDDK)", handle.getLastError());
		}
		return diskHandle;
	}

	public static void closeDisk(VddkLibHandle handle, long diskHandle)
	{
		if ((handle != null) && (diskHandle != 0))
		{
			handle.closeDisk(diskHandle);
		}
	}

	public static void logMessage(VddkLibHandle handle, String s)
	{
		if (handle != null)
		{
			handle.log(s);
		}
	}

	public static ArrayList listMetaData(VddkLibHandle handle, long diskHandle) throws VddkOperationException
	{
		if (handle == null)
		{
			throw new VddkOperationException("Fail to initialize library (VDDK)");
		}
		if (diskHandle == 0)
		{
			throw new VddkOperationException("Fail to connect VM disk (VDDK)");
		}
		// The list comes straight from native code and may be null.
		ArrayList keys = handle.getMetaData(diskHandle);
		return keys;
	}

	public static void writeMetaData(VddkLibHandle handle, long diskHandle, ArrayList metaData) throws VddkOperationException
	{
		if (handle == null)
		{
			throw new VddkOperationException("Fail to initialize library (VDDK)");
		}
		if (diskHandle == 0)
		{
			throw new VddkOperationException("Fail to connect VM disk (VDDK)");
		}
		if (metaData != null)
		{
			String sSeparator = handle.getDataSeparator();

			// Pairs are written in order and the loop stops at the first failure, so pairs before
			// it stay written on the disk.
			for (int index = 0; index < metaData.size(); index++)
			{
				String pair = (String) metaData.get(index);
				// Each entry must split into exactly a key and a value on the library's separator;
				// anything else fails before that pair is written.
				String[] data = StringUtil.split(pair, sSeparator);

				if ((data == null) || (data.length != 2))
				{
					throw new VddkOperationException("Fail to write meta data (VDDK)");
				}
				if (!handle.writeMetaData(diskHandle, data[0], data[1]))
				{
					throw new VddkOperationException("Fail to write meta data (VDDK)");
				}
			}
		}
	}

	static long sectorNumberOf(VddkLibHandle handle, long diskHandle, long begin) throws VddkOperationException
	{
		if (handle == null)
		{
			throw new VddkOperationException("Fail to initialize library (VDDK)");
		}
		if (diskHandle == 0)
		{
			throw new VddkOperationException("Fail to connect VM disk (VDDK)");
		}
		// Returns begin divided by the sector size, rounded down, or -1 when begin is negative.
		return handle.sectorOf(diskHandle, begin);
	}

	static long sectorCountOf(VddkLibHandle handle, long diskHandle, long length) throws VddkOperationException
	{
		if (handle == null)
		{
			throw new VddkOperationException("Fail to initialize library (VDDK)");
		}
		if (diskHandle == 0)
		{
			throw new VddkOperationException("Fail to connect VM disk (VDDK)");
		}
		// Rounds up to whole sectors and returns 0 when length is not positive.
		return handle.sectorCount(diskHandle, length);
	}

	static long byteOffsetOf(VddkLibHandle handle, long diskHandle, long count) throws VddkOperationException
	{
		if (handle == null)
		{
			throw new VddkOperationException("Fail to initialize library (VDDK)");
		}
		if (diskHandle == 0)
		{
			throw new VddkOperationException("Fail to connect VM disk (VDDK)");
		}
		// Multiplies count by the sector size; a count of zero or less gives 0.
		return handle.sectorsToBytes(diskHandle, count);
	}

	static byte[] readSector(VddkLibHandle handle, long diskHandle, long lof, long blockcount) throws VddkOperationException
	{
		if (handle == null)
		{
			throw new VddkOperationException("Fail to initialize library (VDDK)");
		}
		if (diskHandle == 0)
		{
			throw new VddkOperationException("Fail to connect VM disk (VDDK)");
		}
		// Returns null without a native call when lof is negative or blockcount is not positive.
		return handle.readSector(diskHandle, lof, blockcount);
	}

	static boolean writeSector(VddkLibHandle handle, long diskHandle, long lof, long blockcount, byte[] data) throws VddkOperationException
	{
		if (handle == null)
		{
			throw new VddkOperationException("Fail to initialize library (VDDK)");
		}
		if (diskHandle == 0)
		{
			throw new VddkOperationException("Fail to connect VM disk (VDDK)");
		}
		// Returns false when data is shorter than blockcount whole sectors or when the native
		// write fails.
		return handle.writeSector(diskHandle, lof, blockcount, data);
	}
}
