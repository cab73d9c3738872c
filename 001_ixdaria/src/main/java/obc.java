/*
 * Starts the desktop client. It parses an optional --debug flag, the application home and an
 * optional user setting home, then builds the JobContext and product context, clears the cache,
 * applies the look and feel, and shows the splash screen. The stored configuration then decides
 * whether the registration wizard, an automatic login or the login frame opens. Each fatal setup
 * problem prints a message and exits with status -1.
 */
import com.ixdaria.afc.ui.FileSystemIcons;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.backup.SystemFlags;
import com.ixdaria.obc.core.CoreSettings;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.ui.AppBranding;
import com.ixdaria.obc.ui.ProductContext;
import com.ixdaria.obc.ui.LookAndFeelSettings;
import com.ixdaria.obc.ui.JLoginFrame;
import com.ixdaria.obc.ui.JMainFrame;
import com.ixdaria.obc.ui.JRegistrationWizard;
import com.ixdaria.obc.ui.JSplashScreen;
import com.ixdaria.obc.ui.SecurityHelper;
import com.ixdaria.obc.ui.CacheManager;
import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class obc
{
  public static void main(String[] args)
  {
    // One to three arguments are accepted, but a third is used only when the first one was
    // consumed. For example, [home, settings, x] uses settings and ignores x.
    if ((1 > args.length) || (args.length > 3))
    {
      System.err.println("Usage : java obc [--debug] APPLICATION_HOME [USER_SETTING_HOME]");
      System.exit(-1);
    }
    int iArg = 0;
    // An empty first argument is skipped the same way as the flag but leaves debug mode off.
    if ("--debug".equals(args[iArg]))
    {
      CoreSettings.debugMode = true;
      iArg++;
    }
    else if ("".equals(args[iArg]))
    {
      iArg++;
    }
    // Catches a flag or an empty string given alone, with no home after it.
    if (args.length <= iArg)
    {
      System.err.println("Usage : java obc [--debug] APPLICATION_HOME [USER_SETTING_HOME]");
      System.exit(-1);
    }
    String strPath = args[(iArg++)];
    File appHome = new File(strPath);
    // isDirectory is false both for a missing path and for a plain file, so both give this
    // message.
    if (!appHome.isDirectory())
    {
      System.err.println(new StringBuilder().append("APPLICATION_HOME directory \"").append(appHome.getAbsolutePath()).append("\" does not exist.").toString());
      System.err.println("Usage : java obc [--debug] APPLICATION_HOME [USER_SETTING_HOME]");
      System.exit(-1);
    }
    JobContext jobContext = null;
    try
    {
      if (args.length > iArg)
      {
        jobContext = new JobContext(strPath, args[iArg]);
      }
      else
      {
        jobContext = new JobContext(strPath);
      }
      ProductContext.initialize(jobContext);
      FileSystemIcons.setCacheDir(AppBranding.getBranding());
    }
    catch (Exception e)
    {
      e.printStackTrace();
      System.exit(-1);
    }

    CacheManager.clear();

    LookAndFeelSettings.apply(LookAndFeelSettings.getLookAndFeel());

    if (SystemFlags.useWindowsLookAndFeel)
    {
      // If the Windows look and feel cannot be set, the error is dropped and the look and feel
      // applied above stays.
      try
      {
        UIManager.setLookAndFeel(new WindowsLookAndFeel());
      }
      catch (Exception exception)
      {
      }

    }

    JSplashScreen.show();

    ConfigurationFile configFile = jobContext.getConfigurationFile();
    if (configFile == null)
    {
      System.out.println("[UI] Cannot get user configuration file.");
      System.exit(-1);
    }

    SecurityHelper.applySecurity(configFile.getLanguage());

    String strAuthorise = configFile.getHost();

    // No stored user name is a first run: the trial sign-up starts instead of the login.
    // Auto-login is tried only when a backup server is configured and the password is saved ("Y"). Otherwise
    // the login frame is shown.
    if ((configFile.getId() == null) || "".equals(configFile.getId()))
    {
      JRegistrationWizard.launch();
    }
    else if ((strAuthorise != null) && (!"".equals(strAuthorise)))
    {
      if ("Y".equals(configFile.getSavePassword()))
      {
        try
        {
          JLoginFrame.login(null);
          JMainFrame.startApplication();
        }
        catch (Exception e)
        {
          // A failed auto-login discards the exception and hands over to AutoLoginFailureHandler
          // on the event dispatch thread.
          SwingUtilities.invokeLater(new AutoLoginFailureHandler());
        }
      }
      else
      {
        JLoginFrame.create();
      }
    }
    else
    {
      JLoginFrame.create();
    }
  }
}
