/*
 * Fetches the user's profile from the server, saves it locally on first setup, and maintains the
 * home.txt list of home directories. fetchProfile first verifies the login if the config is not
 * yet initialized. It then reads a SessionInfo from the profile request stream and stores it on
 * the owning ObcConfig. run calls fetchProfile and only prints any failure. The static home.txt
 * helpers read the file as lines or as ObcConfig entries and rewrite it from entries. addHomeEntry
 * combines them to replace any entry that has the same home directory.
 */
package com.ixdaria.backup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ProfileFetchTask
    extends BackupTask {
  private static final String PROFILE_PATH = "config" + File.separator + "Profile.sys"; // $NON-NLS-1$ $NON-NLS-2$

  private ObcConfig owner = null;

  public ProfileFetchTask(ObcConfig owner) {
    this.owner = owner;
  }

  /**
   * Synchronized so that two fetches on the same task do not interleave their saves and file
   * writes. Platforms other than OBM, Windows and Mac get UnsupportedPlatformException.
   */
  public final synchronized void fetchProfile()
      throws GeneralBackupException, LoginException, IOException {
    if (owner.isObm() || PlatformFlags.isWindows || PlatformFlags.isMac) {
      ConfigurationFile configStore = owner.getConfigStore();
      String backupSetId = configStore.getId();
      String password = configStore.getPassword();

      if (!owner.isInitialized()) {
        ServerUtil.verifyLogin(owner, backupSetId, password);
      }

      GetProfileRequest request = new GetProfileRequest(owner, backupSetId, password);

      Log.debugTag("GetProfile", "Login: " + backupSetId); // $NON-NLS-1$ $NON-NLS-2$
      InputStream in = null;

      try {
        in = request.openStream();
        SessionInfo info = new SessionInfo(owner, in);
        // The session info is stored on the owner before the status check, so a removed user's
        // info is still kept.
        owner.setSessionInfo(info);

        // A removed user ends the fetch without saving the password or writing any local file.
        if (info.getStatus().equals("USER-REMOVED")) {
          return;
        }

        if (!owner.isInitialized()) {
          // If the server's password differs from the stored one, the configuration is saved with
          // the server's value; otherwise it is saved only when its file does not exist yet.
          if (!password.equals(info.getPassword())) {
            configStore.setPassword(info.getPassword());
            configStore.save();
          } else if (!configStore.getFile().exists()) {
            configStore.save();
          }

          File file = owner.getProfileSysFile();

          File directory = file.getParentFile();

          // Creates any missing parent directories so that writeTo can create the profile file.
          if (directory != null && !directory.exists()) {
            FileUtil.makeDirectoriesRecursive(directory, true);
          }

          info.writeTo(file);

          writeBackupSetFile(owner);
          writeLogoutBsetFile(owner);
          writeOfflineBsetFile(owner);
        }

      } catch (GeneralBackupException e) {
        throw e;
      } catch (IOException e) {
        throw e;
      } catch (LoginException e1) {
        throw e1;
      } catch (Throwable t) {
        // Other throwables are printed first. Unchecked ones are then rethrown as they are, and
        // anything else is wrapped in an IOException that keeps the original as its cause, so
        // callers see only the declared types or unchecked ones.
        t.printStackTrace();
        if (t instanceof RuntimeException) throw (RuntimeException) t;
        if (t instanceof Error) throw (Error) t;
        IOException ex = new IOException(t.toString());
        ex.initCause(t);
        throw ex;
      } finally {
        // The stream is closed whether the fetch returned early, succeeded or failed.
        if (in != null) {
          in.close();
        }
      }
    } else {
      throw new UnsupportedPlatformException();
    }
  }

  public final void run() {
    try {
      fetchProfile();
    } catch (Exception e) {
      e.printStackTrace(System.err);
    }
  }

  /**
   * Returns the raw lines of home.txt in dir, creating an empty file when none exists. Any error
   * is swallowed, so the list holds whatever was read before it, possibly nothing.
   */
  public static final ArrayList readHomeFile(File dir) {
    File homeFile = new File(dir, "home.txt"); // $NON-NLS-1$
    ArrayList lines = new ArrayList();

    try {
      if (!homeFile.exists()) {
        homeFile.createNewFile();
      } else {
        String line = null;

        BufferedReader reader = new BufferedReader(new FileReader(homeFile.getAbsolutePath()));

        try {
          while ( (line = reader.readLine()) != null) {
            lines.add(line);
          }

        } finally {
          reader.close();
        }
      }
    } catch (Exception e) {
    }

    return lines;
  }


  /**
   * Turns each line of home.txt into an ObcConfig built from dir's absolute path and that line;
   * unlike readHomeFile, it lets IO and parser errors through.
   */
  public static final ArrayList readHomeEntries(File dir)
      throws IOException, ParserConfigurationException, SAXException {
    File homeFile = new File(dir, "home.txt"); // $NON-NLS-1$
    ArrayList entries = new ArrayList();

    if (!homeFile.exists()) {
      homeFile.createNewFile();
    } else {
      String line = null;
      BufferedReader reader = new BufferedReader(new FileReader(homeFile.getAbsolutePath()));

      try {
        while ( (line = reader.readLine()) != null) {
          ObcConfig entry = new ObcConfig(dir.getAbsolutePath(), line);
          entries.add(entry);
        }

      } finally {
        reader.close();
      }
    }

    return entries;
  }

  /**
   * Overwrites home.txt with one line per entry, each being the entry's home directory followed by
   * the line separator; an empty list leaves an empty file.
   */
  public static final void writeHomeEntries(ArrayList entries, File dir)
      throws FileNotFoundException {
    StringBuffer buffer = new StringBuffer(200);
    File homeFile = new File(dir, "home.txt"); // $NON-NLS-1$

    for (int index = 0; index < entries.size(); ++index) {
      ObcConfig entry = (ObcConfig)entries.get(index);
      buffer.append(new StringBuffer().append(entry.getHomeDir()).append(SessionConstants.LINE_SEPARATOR).toString());
    }

    FileOutputStream out = new FileOutputStream(homeFile.getAbsolutePath());
    PrintStream printer = new PrintStream(out);

    try {
      printer.print(buffer);

    } finally {
      printer.close();
    }
  }

  public static final void addHomeEntry(ObcConfig config) {
    File dir = config.getCanonicalDir();

    try {
      ArrayList entries = readHomeEntries(dir);

      if (entries == null) {
        entries = new ArrayList();
      } else if (entries.size() > 0) {
        String path = config.getHomeDir().getCanonicalPath();

        // Drop existing entries that point to the same home directory.
        int index = 0;
        // The index advances only when an entry is kept, so after a removal the next entry moves
        // into the same slot. For [A, B, C] where B matches, A is kept at 0, B is removed at 1,
        // and C is then checked at 1. An entry whose home directory cannot be resolved is dropped
        // too.
        while (index < entries.size()) {
          try {
            ObcConfig entry = (ObcConfig)entries.get(index);
            String entryPath = entry.getHomeDir().getCanonicalPath();

            // On Windows paths compare without regard to case, so C:\Data and c:\data count as the
            // same.
            if (PlatformFlags.isWindows) {
              path = path.toLowerCase();
              entryPath = entryPath.toLowerCase();
            }

            if (path.equals(entryPath)) {
              entries.remove(index);
              continue;
            }

            index++;
          } catch (Exception e) {
            entries.remove(index);
          }
        }
      }

      // The new config always ends up as the last line of the written file.
      entries.add(config);
      writeHomeEntries(entries, dir);
    } catch (Exception e) {
      // A failure only prints a notice and does not reach the caller.
      System.out.println(new StringBuffer().append(
          "Cannot update \"home.txt\" at ").append(dir).toString()); // $NON-NLS-1$
    }
  }
}
