package com.ixdaria.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

import com.ixdaria.http.HttpClient;
import com.ixdaria.http.RequestBodyWriter;

/**
 * Asks the backup server (the server of the settings) for the latest version when it starts and
 * every hour, and downloads and installs a version on request. Both are HTTP POSTs with an empty
 * body:
 * <ul>
 * <li>/aua/checkUpdate?version=CURRENT answers in properties form "version=LATEST", and
 * "critical=true" for a critical update;</li>
 * <li>/aua/getUpdate?version=VERSION answers with a zip archive of the files to lay over
 * APP_HOME, among them version.txt with VERSION.</li>
 * </ul>
 */
public class UpdateManager implements Runnable
{
	private final static long checkInterval = 60*60*1000l;

	private SettingsLoader settings;
	private Logger         logger;
	private UpdateState    state;
	private HttpClient     client = new HttpClient();

	public UpdateManager(SettingsLoader settings, VersionTracker tracker, Logger logger)
	{
		this.settings = settings;
		this.logger   = logger;
		this.state    = new UpdateState(settings, tracker);
	}

	public UpdateState getState()
	{
		return state;
	}

	/**
	 * An interrupt (a reloaded config file) makes the next round ask the server again.
	 */
	public void run()
	{
		long nextCheck = 0;
		while(!state.stopped)
		{
			try{

				if(System.currentTimeMillis() >= nextCheck)
				{
					nextCheck = System.currentTimeMillis() + checkInterval;
					checkUpdate();
				}

				String  version;
				boolean install;
				synchronized(state)
				{
					if(state.requestVersion == null)
					{
						state.wait(Math.max(1, nextCheck - System.currentTimeMillis()));
					}
					version = state.requestVersion;
					install = state.requestInstall;
				}

				if(version != null)
				{
					update(version, install);
					synchronized(state)
					{
						state.requestVersion = null;
					}
				}

			} catch(InterruptedException e){
				nextCheck = 0;
			}
		}
	}

	public void stop()
	{
		state.stopped = true;
	}

	/**
	 * Removes downloads left unfinished.
	 */
	public void cleanUp()
	{
		File[] files = state.getDownloadDir().listFiles();
		for(int i=0; files != null && i<files.length; i++)
		{
			if(files[i].getName().endsWith(".part"))
			{
				files[i].delete();
			}
		}
	}

	public void upgrade(String version)
	{
		update(version, true);
	}

	public void downgrade(String version)
	{
		update(version, true);
	}

	/**
	 * Logs the message and leaves it for the clients in DATA_DIR/aua/message.txt until they
	 * acknowledge it.
	 */
	public void notifyStatus(String msg)
	{
		logger.info(msg);
		try{
			File file = state.getMessageFile();
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), msg.getBytes("UTF-8"));
		} catch(IOException e){
			logger.error("Failed to write status message: "+e.getMessage());
		}
	}

	private void checkUpdate()
	{
		try{
			Properties  reply = new Properties();
			InputStream in    = post("/aua/checkUpdate?version="+UrlUtil.encode(settings.getCurrentVersion()));
			try{
				reply.load(in);
			} finally {
				in.close();
			}
			state.critical      = Boolean.valueOf(reply.getProperty("critical")).booleanValue();
			state.latestVersion = reply.getProperty("version");
			state.checked       = true;
			if(state.isUpdateAvailable())
			{
				notifyStatus("Version "+state.latestVersion+" is available");
			}
		} catch(IOException e){
			logger.error("Failed to check for update: "+e.getMessage());
		}
	}

	/**
	 * Downloads the version unless it is already, then installs it if asked to.
	 */
	private void update(String version, boolean install)
	{
		if((state.getDownloadFile(version).exists() || download(version)) && install)
		{
			install(version);
		}
	}

	private boolean download(String version)
	{
		File file = state.getDownloadFile(version);
		File part = new File(file.getPath()+".part");
		state.downloadSuccessful = false;
		state.downloadInProgress = true;
		try{
			file.getParentFile().mkdirs();
			InputStream in = post("/aua/getUpdate?version="+UrlUtil.encode(version));
			try{
				Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				in.close();
			}
			Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			state.downloadSuccessful = true;
			notifyStatus("Version "+version+" downloaded");
		} catch(IOException e){
			logger.error("Failed to download version "+version+": "+e.getMessage());
		}
		state.downloadInProgress = false;
		return state.downloadSuccessful;
	}

	private void install(String version)
	{
		File appHome = settings.getPaths().getAppHome();
		state.installSuccessful = false;
		state.installInProgress = true;
		try{
			ZipInputStream in = new ZipInputStream(new FileInputStream(state.getDownloadFile(version)));
			try{
				for(ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
				{
					File file = new File(appHome, entry.getName());
					if(!(file.getCanonicalPath()+File.separator).startsWith(appHome.getCanonicalPath()+File.separator))
					{
						throw new IOException("Entry outside of application folder: "+entry.getName());
					}
					if(entry.isDirectory())
					{
						file.mkdirs();
						continue;
					}
					file.getParentFile().mkdirs();
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			} finally {
				in.close();
			}
			state.installSuccessful = true;
			state.restartRequired   = true;
			notifyStatus("Version "+version+" installed");
		} catch(IOException e){
			state.installFailureMessage = "Failed to install version "+version+": "+e.getMessage();
			logger.error(state.installFailureMessage);
		}
		state.installInProgress = false;
	}

	private InputStream post(String path) throws IOException
	{
		return client.doPost(settings.getServerHost(), settings.getServerPort(), path, (RequestBodyWriter) null, null);
	}
}
