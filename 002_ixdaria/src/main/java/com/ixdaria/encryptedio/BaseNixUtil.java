/*
 * Picks a platform-specific NixUtil implementation from OS and architecture flags fixed at class
 * load, and routes handle-based file I/O to inherited descriptor calls. getInstance honours a
 * system-property override first, then tries SELinux on Linux, then Solaris, then macOS or
 * FreeBSD, and otherwise falls back to DefaultNixUtil with a console message. A handle from
 * openHandle carries only the long descriptor from openFileN, which readHandle, skipHandle and
 * closeHandle pass on to read, skip and closeFile. Security-context methods do nothing here and
 * are overridden where SELinux applies.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.ani.util.nix.NixFileList;
import com.ixdaria.ani.util.nix.NixUtil;

import java.io.File;
import java.io.IOException;

public class BaseNixUtil extends NixUtil
{
	/**
	 * True only on Linux with one of six listed architectures; getInstance tests it first, so it
	 * wins over the other flags.
	 */
	private static final boolean useSeLinuxUtil =
			AppConfig.isLinux &&
					(
							AppConfig.isArm
									|| AppConfig.isArm64
									|| AppConfig.isX86
									|| AppConfig.isAmd64
									|| AppConfig.isPpc
									|| AppConfig.isSparc
					);

	/**
	 * Covers macOS and FreeBSD, each only on x86 or amd64.
	 */
	private static final boolean useBaseNixUtil =
			(AppConfig.isMacOs && (AppConfig.isX86 || AppConfig.isAmd64)) ||
					(AppConfig.isFreeBsd && (AppConfig.isX86 || AppConfig.isAmd64))
			;

	private static final boolean useSosNixUtil =
			(AppConfig.isSolaris && (AppConfig.isX86 || AppConfig.isAmd64 || AppConfig.isSparc))
	;

	/**
	 * Read once at class load; only the property value "true", in any letter case, enables it.
	 */
	protected static final boolean debugEnabled = ("true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.util.nix.NixUtil.debug")));

	/**
	 * When set, getInstance returns DefaultNixUtil whatever the platform flags say.
	 */
	protected static final boolean forceDefaultUtil = ("true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.util.nix.DefaultUtil.force")));

	private static boolean sosCheckDone = false;

	public static boolean isNixSupported()
	{
		return (useSeLinuxUtil || useSosNixUtil || useBaseNixUtil);
	}

	//SELinuxNixUtil where linux selinux supported
	public static BaseNixUtil getInstance()
	{
		// The order of these checks sets precedence: a Linux host never reaches the Solaris or
		// macOS branches.
		if (forceDefaultUtil)
		{
			return new DefaultNixUtil();
		}

		if (useSeLinuxUtil)
		{
			return new SELinuxNixUtil();
		}
		else if (useSosNixUtil)
		{
			return new SosNixUtil(true);
		}
		else if (useBaseNixUtil)
		{
			return new BaseNixUtil(true);
		}

		System.out.println("[NixUtil.getInstance] DefaultUtil is now being used instead because NixUtil is not supported on os.name='" + AppConfig.osName + "' os.arch='" + AppConfig.osArch + "' .");

		return new DefaultNixUtil();
	}

	protected BaseNixUtil(boolean useLibrary)
	{
		super(useLibrary);
	}

	/**
	 * The handle is built with the descriptor constructor, so its stream stays null and later
	 * calls must go through fd.
	 */
	public NixFileHandle openHandle(String sFileName)
	{
		long fd = openFileN(sFileName);
		return new NixFileHandle(fd);
	}

	public int readHandle(NixFileHandle fileHandle, byte[] aRetBuf, int nOffset, int nLen) throws IOException
	{
		return read(fileHandle.fd, aRetBuf, nOffset, nLen);
	}

	public long skipHandle(NixFileHandle fileHandle, long nLen) throws IOException
	{
		return skip(fileHandle.fd, nLen);
	}

	public void closeHandle(NixFileHandle fileHandle) throws IOException
	{
		closeFile(fileHandle.fd);
	}

	/**
	 * Always an empty string here; SELinuxNixUtil overrides this with a real lookup.
	 */
	@Override
	public String getSecurityContext(String sFileName)
	{
		return "";
	}

	/**
	 * Reports success without changing anything.
	 */
	public boolean setSecurityContext(String sFileName, String sContext)
	{
		return true;
	}

	//Create directories with default owner and group if inheritParent is set to be true, otherwise create with current user and group
	public boolean createDirectory(String sDir, boolean inheritParent)
	{
		// The result reflects mkdir alone; any failure while copying owner, group or mode from the
		// parent is swallowed, so the directory may keep default ownership.
		boolean result = mkdir(sDir);
		if (result && inheritParent)
		{
			//Copy the owner, group and mode of the parent folder
			try
			{
				File theDir = new File(sDir);
				String sParent = theDir.getParent();
				int nFdUid = getUID(sParent);
				int nFdGuid = getGUID(sParent);
				int nFdMode = getMode(sParent);
				setFileModePermission(sDir, nFdUid, nFdGuid, nFdMode);
			}
			catch (Exception e)
			{
			}
		}
		return result;
	}

	@Override
	public String getLinkAbsolutePath(NixFileList.NixFile nixFile)
	{
		// A relative link target is resolved against the parent folder, e.g. parent "/var/lib" and
		// canonical path "data/x" give "/var/lib/data/x".
		if (!nixFile.getCanonicalPath().startsWith("/")) //Nix path must be start with "/"
		{
			// if a symLink is not a absoluete path, then its abosulete path should be its parent folder + "/" + its canonical path
			return nixFile.getParent() + "/" + nixFile.getCanonicalPath();
		}
		else
		{
			return nixFile.getCanonicalPath();
		}
	}
}
