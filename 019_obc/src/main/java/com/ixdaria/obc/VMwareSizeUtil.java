package com.ixdaria.obc;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import com.ixdaria.backup.CancelCheck;

/**
 * Estimates a VM's backup size by running its copyVmFiles routine with handlers that total file
 * sizes; it also parses meta strings and builds hex digests. calculateSize adds up the four totals
 * once the copy returns, and returns -1 when the copy aborts or throws an IOException.
 */
public class VMwareSizeUtil
{
	public static long calculateSize(ExplorerItem parentBTE, String vmxPath, CancelCheck cc)
	{
		VMwareVmBackupTask vm = (VMwareVmBackupTask) parentBTE;
		
		FileSizeAccumulator fileSizeAccumulator = new FileSizeAccumulator();
		DirSizeAccumulator dirSizeAccumulator = new DirSizeAccumulator();
		SizeAccumulator sizeAccumulator = new SizeAccumulator();
		FileDeleter fileDeleter = new FileDeleter();
		SizeEventAccumulator sizeEventAccumulator = new SizeEventAccumulator();
		// Passed to copyVmFiles: no download, datastore setting checked, not a restore.
		boolean bDownload = false;
		boolean chkDataStoreSetting = true;
		boolean bRestore = false;
		ArrayList listVirtualDrve = new ArrayList(100);
		MessageHandler logger = new NoOpLogger();
		
		try
		{
			vm.copyVmFiles(fileSizeAccumulator, dirSizeAccumulator, bDownload, sizeAccumulator, chkDataStoreSetting, bRestore, fileDeleter, vmxPath, listVirtualDrve, sizeEventAccumulator, logger, cc);
			return fileSizeAccumulator.totalSize + dirSizeAccumulator.totalSize + sizeAccumulator.totalSize + sizeEventAccumulator.totalSize;
		}
		catch (AbortException abe)
		{
			return -1;
		}
		catch (IOException ioe)
		{
			return -1;
		}
	}
	
	public static long calculateSize(ExplorerItem parentBTE, String vmxPath)
	{
		// Same estimate, with a check that never cancels.
		return calculateSize(parentBTE, vmxPath, new NoCancelCheck());
	}

	/**
	 * Splits on "|" and then each pair at its first "=", stripping further leading "=" from the
	 * value. "a=1|b=x=y" gives a=1 and b=x=y. A pair that lacks a name or a value throws, and
	 * empty segments are skipped.
	 */
	public static Map parseMeta(final String meta)
	{
		try
		{
			final Map result = new LinkedHashMap(10);
			final StringTokenizer nameValuePairs = new StringTokenizer(meta, "|");
			while (nameValuePairs.hasMoreTokens())
			{
				final String nameValuePairString = nameValuePairs.nextToken();
				final StringTokenizer nameValuePair = new StringTokenizer(nameValuePairString, "=");
				if (!nameValuePair.hasMoreTokens())
				{
					throw new Exception("Broken meta of VM (" + meta + ")");
				}
				final String name = nameValuePair.nextToken();
				if (!nameValuePair.hasMoreTokens())
				{
					throw new Exception("Broken meta of VM (" + meta + ")");
				}
				result.put(name, nameValuePair.nextToken("").replaceFirst("^=+", ""));
			}
			return result;
		}
		catch (Throwable t)
		{
			// Rethrows unchanged, so the checked "Broken meta" exception reaches callers without
			// being declared.
			throw sneakyThrow(t);
		}
	}
	
	public static String digestHex(String methodName)
	{
		final byte[] digest;

		// If digesting fails, the 32-byte fallback starts as 0 to 31, and each character's high
		// byte and then low byte are XORed into successive positions, wrapping after 31; for "A",
		// byte 1 becomes 1 ^ 65 = 64.
		byte[] bytDigest = new byte[32];
		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance("");
			messageDigest.update(methodName.getBytes("UTF-8"), 0, methodName.length());
			bytDigest = messageDigest.digest();
		}
		catch (Exception e)
		{
			for (int i = 0; i < bytDigest.length; i++)
			{
				bytDigest[i] = (byte) i;
			}

			int j = -1;
			for (int i = 0; i < methodName.length(); i++)
			{
				char ch = methodName.charAt(i);
				byte tempA = (byte) (ch >> 8);
				byte tempB = (byte) (ch & 0xff);
				if (j == bytDigest.length - 1)
				{
					j = -1;
				}
				bytDigest[++j] ^= tempA;
				if (j == bytDigest.length - 1)
				{
					j = -1;
				}
				bytDigest[++j] ^= tempB;
			}
		}

		digest = bytDigest;

		final StringBuffer hex = new StringBuffer(digest.length << 1);

		for (int i = 0; i < digest.length; ++i)
		{
			// A negative byte gives eight hex digits, so only the last two are kept, and (byte) -1
			// yields "ff"; a single digit gets a leading zero.
			String temp = Integer.toHexString(digest[i]);
			if (temp.length() < 2)
			{
				hex.append("0");
			}
			else if (temp.length() > 2)
			{
				temp = temp.substring(temp.length() - 2);
			}
			hex.append(temp);
		}
		return hex.toString();
	}

	// Rethrows any exception, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
