/*
 * Serves VMware Fusion and Workstation hosts through a VMHostWksCmd built from the configured
 * path. initialize creates that helper and works out a version string for the product and
 * platform. For Fusion, loadRegisteredVMs runs a shell pipeline, optionally under sudo as another
 * user, to list the favourite VM paths. Each path is resolved to a .vmx file, and the VMs that
 * open are recorded. Snapshot calls go through cmd, and a Fusion error saying the VM is powered
 * off and held by Fusion is turned into a user-facing message.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EventListener;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.RegistryReader;
import com.ixdaria.afc.util.StringUtil;
import lombok.SneakyThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.regex.Pattern;

class VMHostWksFus extends VMHostWksBase
{
	private static final Pattern poweredOffPattern = Pattern.compile( ".*VM is powered off.*VMware Fusion.*exit Fusion.*" );

	VMHostWksFus( String vmHost, String user, String password, String cookieFile, String certFile, BackupSetEvent event, HostContext hostContext )
	{
		super( vmHost, user, password, cookieFile, certFile, event, hostContext );
	}

	@Override
	protected void initialize()
	{
		if ( debug )
			System.out.println( LogUtil.getPrefix() + "[VMHostWksFus.initInstance]" );

		// cmd must be created before the version queries below and before any power or snapshot
		// call.
		cmd = new VMHostWksCmd( hostContext, cfgPath, user, password );

		if ( isFusion() )
		{
			version = hostContext.toString() + " " + cmd.getVersion();
		}
		else if ( hostContext == HostContext.VM_WORKSTATION )
		{
			if ( Platform.isWindows )
			{
				// get the version from the registry, default view first, then view 512
				RegistryReader sr = new RegistryReader();
				// Registry views are tried in order; only a non-empty value gets the product-name
				// prefix, and hostContext.toString() is the fallback. For example, value 17.0
				// gives the product name plus " 17.0".
				version = sr.getRegistryValue( "HKEY_LOCAL_MACHINE\\SOFTWARE\\VMware, Inc.\\VMware Workstation\\ProductVersion", 0, 1 );
				if ( version == null || "".equals( version ) )
				{
					version = sr.getRegistryValue( "HKEY_LOCAL_MACHINE\\SOFTWARE\\VMware, Inc.\\VMware Workstation\\ProductVersion", 512, 1 );
					if ( version == null || "".equals( version ) )
					{
						version = hostContext.toString();
					}
					else
					{
						version = hostContext.getProductName() + " " + version;
					}
				}
				else
				{
					version = hostContext.getProductName() + " " + version;
				}
			}
			else if ( Platform.isLinux )
			{
				// use the command "vmware -v"
				try
				{
					// A failing command falls back to the context name; on other platforms or
					// contexts, version is left unchanged.
					version = runCommand( new String[] { "vmware", "-v" }, "/usr/bin" );
				}
				catch ( Exception e )
				{
					version = hostContext.toString();
				}
			}
		}
	}


	protected String findVmxPath( String cfgPath )
	{
		// Depth-first search: a path ending in .vmx (any case) is returned as is, otherwise
		// directory children are searched in listFiles order and the first match wins. For
		// example, a bundle directory holding Win.vmx yields that file's absolute path, and a
		// plain non-vmx file yields "".
		if ( cfgPath.toLowerCase().endsWith( ".vmx" ) )
			return cfgPath;

		File dir = new File( cfgPath );
		if ( dir.isDirectory() )
		{
			File[] files = dir.listFiles();
			if ( files != null )
			{
				for ( File file : files )
				{
					String vmxPath = findVmxPath( file.getAbsolutePath() ).trim();
					if ( !"".equals( vmxPath ) )
						return vmxPath;
				}
			}
		}

		return "";
	}

	@Override
	@SneakyThrows
	protected void loadRegisteredVMs( String fusionUser, String fusionPwd, EventListener listener )
	{
		if ( debug )
			System.out.println( LogUtil.getPrefix() + "[VMHostWksFus.initInstance] " + "sFusionUser=" + fusionUser + " sFusionPwd=xxx" );

		if ( !isFusion() )
		{
			super.loadRegisteredVMs( listener );
			return;
		}

		// sudo is used only when both the user and the password are non-empty; otherwise the list
		// runs as the current user.
		boolean hasSudo = fusionUser != null && !"".equals( fusionUser ) && fusionPwd != null && !"".equals( fusionPwd );

		ProcessResult pr = null;
		Path pwdFile = null;
		try
		{
			String command = fusionListCommand();
			if ( hasSudo )
			{
				// The user and the password file path are quoted because the command runs through /bin/sh -c.
				// sudo reads the password on standard input from an owner-only temporary file.
				String escapedUser = escapeShell( fusionUser );
				// The temporary file is removed in the finally block whether the run succeeds or
				// throws.
				pwdFile = Files.createTempFile( "vmfus", null );
				Files.write( pwdFile, ( fusionPwd + "\n" ).getBytes( StandardCharsets.UTF_8 ) );
				String escapedPwdFile = escapeShell( pwdFile.toString() );
				// sudo reads the password from the redirected file through -S, with -p '' so no
				// prompt text mixes into the output.
				command = "< " + escapedPwdFile + " /usr/bin/sudo -S -p '' -u " + escapedUser + " " + command;
			}
			pr = ProcessRunner.run( new String[] { "/bin/sh", "-c", command }, null, null );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			String errorMsg;
			if ( hasSudo )
			{
				errorMsg = "[VMHostWksFus.loadRegisteredVMs] Failed to list VM from the " + fusionUser + "'s profile.";
			}
			else
			{
				errorMsg = "[VMHostWksFus.loadRegisteredVMs] Failed to list VM from your profile.";
			}

			errorMsg += "Please check if the password provided is correct.";

			// A startup failure is wrapped with the original cause; a run that starts but exits
			// non-zero is converted separately below.
			HostServerException hse = new HostServerException( errorMsg );
			hse.initCause( e );
			throw hse;
		}
		finally
		{
			if ( pwdFile != null )
				Files.deleteIfExists( pwdFile );
		}

		if ( pr.exitCode() != 0 )
			throw VMHostWksCmd.toException( pr );

		// Each output line is one configured path; lines that resolve to no .vmx file, or whose
		// connection fails to open, are skipped.
		for ( String cfgPath : (Collection<String>)pr.getLines() )
		{
			String gVmxPath = findVmxPath( cfgPath );

			if ( "".equals( gVmxPath ) )
				continue;

			if ( debug )
			{
				String msg = LogUtil.getPrefix() + "[VMHostWksFus.loadRegisteredVMs] " + "sGuestVmxPath=" + gVmxPath;
				System.out.println( msg );
			}

			if ( !openConnection2( gVmxPath ) )
				continue;

			RegisteredVm gvm = new RegisteredVm( gVmxPath, this, listener );
			registeredVms.add( gvm );
		}
	}

	/**
	 * Hook giving the path that the snapshot calls and their debug messages use; by default, the
	 * vmx path.
	 */
	protected String getVmPath( GuestVm gvm )
	{
		return gvm.getVmxPath();
	}

	@Override
	public void takeSnapshot( GuestVm gvm, String snapshotName, String description, boolean quiesce, boolean persist ) throws HostServerException
	{
		if ( debug )
			System.out.println( LogUtil.getPrefix() + "[VMHostWksFus.takeSnapshot]" + " gvm=" + ( gvm == null ? "null" : getVmPath( gvm ) ) + " snapshotName=" + snapshotName + " description=" + description );

		try
		{
			String vmxPath = getVmPath( gvm );
			cmd.takeSnapshot( vmxPath, snapshotName, description, quiesce, persist );
		}
		catch ( HostServerException e )
		{
			String emsg = e.getMessage();
			// matches() must cover the whole message, and only Fusion contexts translate it; every
			// other error is rethrown unchanged.
			if ( isFusion() && poweredOffPattern.matcher( emsg ).matches() )
			{
				throw new VMOperationException( "This operation cannot be done while the VM is powered off and in use by VMware Fusion. Please exit Fusion and try again." );
			}
			throw e;
		}
	}

	@Override
	public void removeSnapshot( GuestVm gvm, String snapshotName ) throws HostServerException
	{
		if ( debug )
			System.out.println( LogUtil.getPrefix() + "[VMHostWksFus.removeSnapshot]" + " gvm=" + ( gvm == null ? "null" : getVmPath( gvm ) ) + " snapshotName=" + snapshotName );

		try
		{
			String vmxPath = getVmPath( gvm );
			cmd.removeSnapshot( vmxPath, snapshotName );
		}
		catch ( HostServerException e )
		{
			String emsg = e.getMessage();
			if ( isFusion() && poweredOffPattern.matcher( emsg ).matches() )
			{
				throw new VMOperationException( "This operation cannot be done while the VM is powered off and in use by VMware Fusion. Please exit Fusion and try again." );
			}
			throw e;
		}
	}

	// quotes the whole value for /bin/sh; embedded single quotes are closed, escaped and reopened
	private String escapeShell( String name )
	{
		// For example, it's becomes 'it'\''s', which the shell reads back as the original text.
		return "'" + StringUtil.replace( name, "'", "'\\''" ) + "'";
	}

	protected boolean isFusion()
	{
		return hostContext == HostContext.VM_FUSION;
	}

	protected String fusionListCommand()
	{
		// Reads Fusion's favourites list, keeps lines containing "path", and strips the leading
		// whitespace with path = " and the trailing "; so that each output line is a bare path.
		return "defaults read com.vmware.fusion VMFavoritesListDefaults2 | grep \"path\" | sed \"s/^[ \\t]*path = \\\"//g\" | sed \"s/\\\";[ ]*$//\"";
	}
}
