/*
 * Keeps the context's server address in step with a locate lookup. locateServer and
 * locateServerFromStream run only when the context's address differs from the one cached by the
 * previous run. Each reads a located protocol, host and port through RdrObc, writes them into the
 * context's ServerAddress and then caches that address. The cache is a single static field shared
 * across calls.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obx.cxp.RdrObc;

import java.io.IOException;
import java.io.InputStream;

/**
 *  This class locates the server to connect to.<br> 
 *  
 */
public class ServerLocator
{
	public static final boolean DEBUG_ENABLED = "true".equalsIgnoreCase(System.getProperty( "com.ixdaria.obc.core.action.LocateOBSCmd.debug"));

	/**
	 * Copy of the address after the last locate run; null until the first one.
	 */
	private static ServerAddress cachedServer = null;

	/**
	 * Detect if the server address is changed from the one of the previous execution
	 * @return true if the server address is changed
	 */
	private static boolean isServerChanged(AppContext ctx)
	{
		// With no context or no address there is nothing to compare, so this reports the address
		// as unchanged.
		ServerAddress serverAddress = (ctx != null ? ctx.getServerAddress() : null);

		if(serverAddress == null)
		{
			return false;
		}

		if (cachedServer == null ||
			!cachedServer.getProtocol().equals(serverAddress.getProtocol()) ||
			!cachedServer.getHostname().equals(serverAddress.getHostname()) ||
			!cachedServer.getPort().equals(serverAddress.getPort()))
		{
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Cache the server address
	 */
	private static void cacheServer(AppContext ctx)
	{
		ServerAddress serverAddress = ctx.getServerAddress();
		// Copies each field into a new object, so later in-place edits of the context's address,
		// such as those applyLocatedServer makes, do not alter the cache.
		cachedServer  = new ServerAddress("", "", "");
		cachedServer.setProtocol(serverAddress.getProtocol());
		cachedServer.setHostname(serverAddress.getHostname());
		cachedServer.setPort(serverAddress.getPort());
	}

	private static void applyLocatedServer(AppContext ctx, RdrObc reader)
	{
		if (ctx == null || reader == null) return;

		ServerAddress serverAddress = ctx.getServerAddress();
		if(serverAddress == null)
		{
			serverAddress = new ServerAddress("", "", "");
			ctx.setServerAddress(serverAddress);
		}

		serverAddress.setProtocol(reader.getProtocol());
		serverAddress.setHostname(reader.getHostname());
		// The reader's numeric port is stored as a string, which locateServer parses back with
		// Integer.parseInt.
		serverAddress.setPort(Long.toString(reader.getPort()));
	}

	public static void locateServer(AppContext ctx, String loginName) throws NoSuchUserException, IOException
	{
		// A null login or an unchanged address skips the lookup and leaves the cache as it is.
		if (loginName == null || !isServerChanged(ctx)) return;

		try
		{
			ServerAddress serverAddress = ctx.getServerAddress();
			RdrObc reader = RdrObc.getNewInstance(loginName, "", serverAddress.getProtocol(), serverAddress.getHostname(), Integer.parseInt(serverAddress.getPort()));

			applyLocatedServer(ctx, reader);
		}
		catch(RdrObc.FailedToGetHostException fe)
		{
			throw new IOException(fe.getMessage());
		}
		catch (RdrObc.NoSuchUserException ue)
		{
			throw new NoSuchUserException();
		}
		catch (Throwable t)
		{
			// Any other failure, including a non-numeric port, is swallowed and the address is
			// still cached, so the same address is not looked up again.
			if (DEBUG_ENABLED) t.printStackTrace();
		}

		cacheServer(ctx);
	}

	/**
	 * Locate the server address from the reply of a locate request
	 */
	public static void locateServerFromStream(AppContext ctx) throws RdrObc.FreeTrialDisabledException, IOException
	{
		// Unlike locateServer, this needs no login name and passes FreeTrialDisabledException on
		// to the caller.
		if (!isServerChanged(ctx)) return;

		LocateRequest request = new LocateRequest(ctx);
		InputStream is = null;
		try{
			is = request.sendRequest();
			RdrObc reader = RdrObc.getNewInstance(is);

			applyLocatedServer(ctx, reader);
		}
		catch(RdrObc.FailedToGetHostException fe)
		{
			throw new IOException(fe.getMessage());
		}
		catch(RdrObc.FreeTrialDisabledException fe)
		{
			throw fe;
		}
		catch (Throwable t)
		{
			if (DEBUG_ENABLED) t.printStackTrace();
		}
		finally{
			// The reply stream is closed on every path, and errors from closing it are ignored.
			try{ if(is != null) is.close(); } catch(Throwable t){}
		}
		cacheServer(ctx);
	}
}
