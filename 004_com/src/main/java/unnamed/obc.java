/*
 * Starts the desktop client. It validates the arguments, builds an ObcConfig, registers it with
 * ClientContext, and sets up themes, startup settings and the look and feel. It then reads the
 * user configuration file to choose the first dialog: setup when no user id is stored, login when
 * the saved-password flag is "N", and otherwise an automatic login. A failed automatic login falls
 * back to the login dialog marked as failed. Each validation failure exits with status -1.
 */
package unnamed;

import com.ixdaria.backup.UiSetup;
import com.ixdaria.backup.LoginDialog;
import com.ixdaria.backup.ClientContext;
import com.ixdaria.backup.SetupDialog;
import com.ixdaria.backup.ThemeManager;
import com.ixdaria.backup.Preferences;
import com.ixdaria.backup.PlatformFlags;
import com.ixdaria.backup.Log;
import com.ixdaria.backup.BackgroundConfig;
import com.ixdaria.backup.FileIcons;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.backup.ObcConfig;
import com.ixdaria.backup.FontDefaults;
import com.ixdaria.backup.StartupSettings;
import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.io.File;

import javax.swing.UIManager;

public class obc
{
	public static final void main(String[] arg)
	{
		// Accepts one to three arguments: an optional flag, the application home, and an optional
		// user config home.
		if(1 > arg.length || arg.length > 3)
		{
			System.err.println("Usage : java obc [--debug] APPLICATION_HOME [USER_CONFIG_HOME]");
			System.exit(-1);
		}
		
		int argIndex=0;
		// --debug is recognized only as the first argument.
		if("--debug".equals(arg[argIndex]))
		{
			Log.debugEnabled=true;
			argIndex++;
		}
		ObcConfig config = null;
		// This is false only when --debug was the sole argument, which then leads to the usage
		// message.
		if( arg.length > argIndex )
		{
			String applicationHome = arg[argIndex++];
			File tmpDir = new File(applicationHome);
			if( !tmpDir.isDirectory() )
			{
				System.err.println("APPLICATION_HOME directory ''"+tmpDir.getAbsolutePath()+"'' does not exist.");
				System.err.println("Usage : java obc [--debug] APPLICATION_HOME [USER_CONFIG_HOME]");
				System.exit(-1);
			}
			
			try
			{
				// A remaining argument is used as the user config home.
				if( arg.length > argIndex )
				{
					config  = new ObcConfig( applicationHome, arg[argIndex] );
				}
				else
				{
					config  = new ObcConfig( applicationHome );
				}
			
				ClientContext.setCurrent(config);
				FileIcons.setTempDir(FontDefaults.getTempDir());
			}
			catch(Exception e)
			{
				e.printStackTrace();
				System.exit(-1);
			}
		}
		else
		{
			System.err.println("Usage : java obc [--debug] APPLICATION_HOME [USER_CONFIG_HOME]");
			System.exit(-1);
		}
		
		ThemeManager.init();
		StartupSettings.apply(StartupSettings.load());
		
		if(PlatformFlags.isWindows)
		{
			try
			{
				// Failure to set the Windows look and feel is ignored, so the default look stays.
				UIManager.setLookAndFeel(new WindowsLookAndFeel());
			}
			catch(Exception e)
			{
			}
		}
		
		UiSetup.init();
		
		// config is non-null here because every path that leaves it null exits the process first.
		ConfigurationFile confFile = config.getConfigurationFile();
		if( confFile == null )
		{
			System.out.println("[UI] Cannot get user configuration file.");
			System.exit(-1);
		}
		Preferences.setLanguage(confFile.getLanguage());
		
		String userId = confFile.getId();
		// A null or empty id is treated as a first run.
		if( userId == null || "".equals(userId) )
		{
			SetupDialog.open();
		}
		else
		{
			// Only the exact value "N" forces the dialog; any other value, including null,
			// attempts automatic login.
			if( "N".equals(confFile.getSavePassword()) )
			{
				LoginDialog.open();
			}
			else
			{
				// saved password: try to log in directly, fall back to the dialog
				try
				{
					LoginDialog.autoLogin();
					BackgroundConfig.init();
				}
				catch (Exception e)
				{
					// Reached when either autoLogin or BackgroundConfig.init throws.
					LoginDialog.open().setLoginFailed(true);
				}
			}
		}
	}
}
