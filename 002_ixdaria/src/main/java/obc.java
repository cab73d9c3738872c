/*
 * Starts the desktop client: parses the command line, builds a BackupContext for the application
 * home and optional user-settings home, and loads UI resources, theme and look and feel. It then
 * shows the splash screen and opens registration, auto-login or the login frame depending on the
 * stored user configuration. A failure to set up the context or read the configuration exits with
 * status -1.
 */
import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.encryptedio.ClientCredentials;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.UiTheme;
import com.ixdaria.obc.ui.JLoginFrame;
import com.ixdaria.obc.ui.JMainFrame;
import com.ixdaria.obc.ui.JRegistrationWizard;
import com.ixdaria.obc.ui.JSplashScreen;
import com.ixdaria.obc.ui.UiSettings;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.FontDefaults;
import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class obc
{
  public static void main(String[] args)
  {
    // One to three arguments are accepted; unless the first is --debug or empty, a third argument
    // is never read.
    if (1 > args.length || args.length > 3) {
      System.err.println("Usage : java obc [--debug] APPLICATION_HOME [USER_SETTING_HOME]");
      System.exit(-1);
    }
    int argsOffset = 0;
    if ("--debug".equals(args[argsOffset])) {
      com.ixdaria.obc.core.ObcLog.setDebug(true);
      argsOffset++;
    }
    else if ("".equals(args[argsOffset])) {
      argsOffset++;
    }
    // Example: the lone argument --debug moves the offset to 1, which equals the length, so usage
    // is printed.
    if (args.length <= argsOffset) {
      System.err.println("Usage : java obc [--debug] APPLICATION_HOME [USER_SETTING_HOME]");
      System.exit(-1);
    }

    String appHome = args[(argsOffset++)];
    File appHomeDir = new File(appHome);
    if (!appHomeDir.isDirectory()) {
      System.err.println("APPLICATION_HOME directory \"" + appHomeDir.getAbsolutePath() + "\" does not exist.");
      System.err.println("Usage : java obc [--debug] APPLICATION_HOME [USER_SETTING_HOME]");
      System.exit(-1);
    }

    BackupContext backupContext = null;
    try {
      if (args.length > argsOffset)
        backupContext = new BackupContext(appHome, args[argsOffset]);
      else {
        backupContext = new BackupContext(appHome);
      }

      com.ixdaria.obc.ui.AppContext.init(backupContext);
      IconFactory.init(com.ixdaria.obc.ui.FontDefaults.get());
    }
    catch (Exception e) {
      e.printStackTrace();
      System.exit(-1);
    }

    Messages.load();
    UiTheme.apply(UiTheme.getDefault());

    // Only on Windows; if setting the look and feel fails, the theme applied above stays in
    // effect.
    if (AppConfig.IS_WINDOWS)
    {
      try {
        UIManager.setLookAndFeel(new WindowsLookAndFeel());
      }
      catch (Exception ex)
      {
      }
    }

    JSplashScreen.display();

    ClientCredentials userProfile = backupContext.getUserConfig();
    if (userProfile == null) {
      System.out.println("[UI] Cannot get user configuration file.");
      System.exit(-1);
    }

    UiSettings.apply(userProfile.getUiSettings());

    String userName = userProfile.getUserName();

    if ((userName == null) || ("".equals(userName))) {
      JRegistrationWizard.launch();
    }
    else if ("Y".equals(userProfile.getAutoLogin()))
    {
      try {
        JLoginFrame.autoLogin(null);
        JMainFrame.showMainFrame();
      }
      catch (Exception ex) {
        // A failed auto-login falls back to the login frame, shown later on the Swing event
        // thread.
        SwingUtilities.invokeLater(new ShowLoginFrameTask());
      }
    }
    else
    {
      // Only the instance is obtained here; this method does not call showLogin on it.
      JLoginFrame.getInstance();
    }
  }
}
